package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.Tag;

import java.security.Permission;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the runtime's tag handlers: the JSP tag protocol, the tag's permission check when it
 * starts, and its report to the request monitor when it ends.
 */
public abstract class GenericTag implements Tag {
    protected PageContext pageContext;
    protected JspWriter out;
    protected FusionContext fContext;
    protected BodyContent bodyContent;
    private Tag parent;

    public void setPageContext(PageContext pc) {
        pageContext = pc;
        out = pc.getOut();
        // Outside a NeoPageContext, the tag uses the current thread's FusionContext instead.
        fContext = pc instanceof NeoPageContext ? ((NeoPageContext) pc).getFusionContext() : FusionContext.getCurrent();
    }

    public void setParent(Tag parent) {
        this.parent = parent;
    }

    public Tag getParent() {
        return parent;
    }

    public void release() {
        // Only the body content is dropped; the page context and the parent stay until they are
        // set again.
        bodyContent = null;
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
    }

    /** Nothing to prepare: the body is written into the body content as it runs. */
    public void doInitBody() {
    }

    public int doAfterBody() {
        // The body runs only once; running it again would need EVAL_BODY_AGAIN.
        return SKIP_BODY;
    }

    /** The permission a page needs to use the tag; null when it needs none. */
    protected Permission getPermission() {
        return null;
    }

    protected void onTagStart() {
        Permission permission = getPermission();
        // Throws SecurityException when the installed security manager denies the permission. Tags
        // without a permission skip the check.
        if (permission != null) ServiceFactory.getSecurityService().checkPermission(permission);
    }

    protected void onTagEnd() {
        onTagEnd(new ArrayList<>());
    }

    protected void onTagEnd(List<TagAttribute> attributes) {
        Map<String, Object> byName = new LinkedHashMap<>();
        // Keeps the attributes in order; a repeated name keeps its last value.
        for (TagAttribute a : attributes) byName.put(a.getName(), a.getValue());
        Permission permission = getPermission();
        // Reported under the permission's name, or under the class's simple name for a tag that
        // has no permission.
        RequestMonitorEventProcessor.onFunctionEnd(permission == null ? getClass().getSimpleName() : permission.getName(),
                this, byName, false);
    }

    /** Pairs each name with the value at its position. */
    protected List<TagAttribute> captureAttributes(List<String> names, List<String> values) {
        List<TagAttribute> attributes = new ArrayList<>();
        // values must be at least as long as names: extra values are ignored, and fewer values
        // throw IndexOutOfBoundsException.
        for (int i = 0; i < names.size(); i++) attributes.add(new TagAttribute(names.get(i), values.get(i)));
        return attributes;
    }

    protected String convertUpperCase(String s) {
        // Null passes through unchanged; the upper-casing uses the default locale.
        return s == null ? null : s.toUpperCase();
    }
}
