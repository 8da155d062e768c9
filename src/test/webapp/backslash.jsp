<%@ taglib uri="cj-ajax" prefix="ajax" %>
<script language="JavaScript" type="text/javascript" src="cjajax.js"></script>
<span id="cached">waiting</span>
<%-- the tag runs as on a server whose file separator is a backslash --%>
<% String separator = System.setProperty("file.separator", "\\"); try { %>
<ajax:evalCode cacheDir="cache" code="document.getElementById('cached').innerHTML = 'cached';" />
<% } finally { System.setProperty("file.separator", separator); } %>
