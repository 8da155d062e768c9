document.getElementById('page').innerHTML = 'page <%= 6 * 10 %>';
