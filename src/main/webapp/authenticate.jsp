<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
  <head>
    <link type="text/css" rel="stylesheet" href="<%= request.getContextPath() %>/tornado.css">
    <title>Log in</title>
  </head>
  <body>
    <img src="<%= request.getContextPath() %>/logo.gif" alt="">
    <form method="post" action="<%= request.getContextPath() %>/authenticate">
      <p>Admin password: <input type="password" name="password" autofocus> <input type="submit" value="Log in"></p>
    </form>
<% if (Boolean.TRUE.equals(session.getAttribute("auth-fail"))) {
       session.removeAttribute("auth-fail"); %>
    <p class="serverResponseLabelError">The password was not correct.</p>
<% } %>
  </body>
</html>
