package coldfusion.xml.rpc;

import jakarta.servlet.http.HttpServlet;

/**
 * The servlet that serves components to remote callers. This runtime maps none; the type is kept
 * because the error handling tells its requests apart.
 */
public class CFCServlet extends HttpServlet {
}
