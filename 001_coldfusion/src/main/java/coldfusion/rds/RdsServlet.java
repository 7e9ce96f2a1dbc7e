package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The base of the remote-development servlets. A request (GET or POST) carries its meta strings
 * as repeated "meta" parameters; the reply is the command's entries in order. The reply's locale
 * follows the request's, so commands can answer in the caller's language.
 */
public abstract class RdsServlet extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set before the command writes anything, since the locale of a committed response cannot
        // change.
        response.setLocale(request.getLocale());
        RdsResponse reply = new RdsResponse(response);
        // getRemoteUser is null when the request was not authenticated.
        processCmd(new RdsRequest(request), reply, new AuthorizedUser(request.getRemoteUser()));
        // Sent only when processCmd returns; if it throws, no entries are sent.
        reply.send();
    }

    protected abstract void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
            throws ServletException, IOException;
}
