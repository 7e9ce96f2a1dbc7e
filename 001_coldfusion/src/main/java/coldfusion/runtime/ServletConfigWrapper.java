/*
 * Answers every ServletConfig call by passing it to the configuration given at construction,
 * adding nothing of its own.
 */
package coldfusion.runtime;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

import java.util.Enumeration;

/** A servlet's configuration as the container gave it. */
public class ServletConfigWrapper implements ServletConfig {
    private final ServletConfig config;

    /**
     * A null config is accepted here and fails only at the first call.
     */
    public ServletConfigWrapper(ServletConfig config) {
        this.config = config;
    }

    public String getServletName() {
        return config.getServletName();
    }

    public ServletContext getServletContext() {
        return config.getServletContext();
    }

    public String getInitParameter(String name) {
        return config.getInitParameter(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return config.getInitParameterNames();
    }
}
