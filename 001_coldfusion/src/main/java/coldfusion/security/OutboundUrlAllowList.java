package coldfusion.security;

import coldfusion.server.ServiceFactory;

/**
 * The URLs the server may send requests to on a page's behalf: those that start with one of the
 * comma-separated prefixes of the setting outboundUrlAllowList (neo-security.xml). Without the
 * setting, every URL is allowed.
 */
public final class OutboundUrlAllowList {
    private OutboundUrlAllowList() {
    }

    public static void check(String url) throws OutboundUrlNotAllowedException {
        String list = ServiceFactory.getSecurityService().getSetting("outboundUrlAllowList");
        if (list == null || list.isBlank()) return;
        for (String prefix : list.split(",")) {
            if (!prefix.isBlank() && url.toLowerCase().startsWith(prefix.trim().toLowerCase())) return;
        }
        throw new OutboundUrlNotAllowedException(url);
    }
}
