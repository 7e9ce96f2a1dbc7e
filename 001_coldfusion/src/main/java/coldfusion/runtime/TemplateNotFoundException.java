/*
 * A missing template. The bundle message's {template} is filled from the public field, which is
 * looked up before the getter.
 */
package coldfusion.runtime;

public class TemplateNotFoundException extends NeoException {
    public String template;

    public TemplateNotFoundException(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }
}
