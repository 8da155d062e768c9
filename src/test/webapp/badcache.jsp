<%@ taglib uri="cj-ajax" prefix="ajax" %>
<ajax:evalCode code="alert(1);" cacheDir="missing" />
