<%@ taglib uri="cj-ajax" prefix="ajax" %>
<html>
<head>
<title>cj-ajax example</title>
<script language="JavaScript" type="text/javascript" src="cjajax.js"></script>
</head>
<body>
<p>evalBody: <span id="body">waiting</span></p>
<p>evalCode: <span id="code">waiting</span></p>
<p>evalCode with cacheDir: <span id="cached">waiting</span></p>
<p>evalPage: <span id="page">waiting</span></p>
<ajax:evalBody>
document.getElementById('body').innerHTML = 'body <%= 6 * 7 %>';
</ajax:evalBody>
<ajax:evalCode code="document.getElementById('code').innerHTML = 'code &lt;%= 6 * 8 %&gt;';" />
<ajax:evalCode cacheDir="cache" code="document.getElementById('cached').innerHTML = 'cached &lt;%= 6 * 9 %&gt;';" />
<ajax:evalPage src="page.jsp" />
</body>
</html>
