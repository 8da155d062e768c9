<%@ taglib uri="cj-ajax" prefix="ajax" %>
<ajax:evalBody>
   
</ajax:evalBody>
