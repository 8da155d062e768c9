/*
 * Client script of the cj-ajax tags. Each tag writes cjAjaxEngine('NAME',null,null);
 * into the page: NAME is fetched with an asynchronous GET, relative to the page,
 * and a reply with status 200 is evaluated as JavaScript. The two other arguments
 * are null from every tag and are not used.
 */
function cjAjaxEngine(url, arg2, arg3) {
	var request = new XMLHttpRequest();
	request.onreadystatechange = function() {
		if (request.readyState == 4 && request.status == 200) {
			eval(request.responseText);
		}
	};
	request.open("GET", url, true);
	request.send(null);
}
