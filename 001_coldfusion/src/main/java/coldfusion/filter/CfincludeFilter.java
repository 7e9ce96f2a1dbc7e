package coldfusion.filter;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a template into the page's output. Stand-in for the page compiler, which is not part of
 * this runtime: a template's text is written out as static text.
 */
public class CfincludeFilter extends FusionFilter {
    public CfincludeFilter() {
        super(null);
    }

    /** Runs the requested page. */
    public void invoke(FusionContext context) throws IOException {
        // The page is found by the file system path the context holds.
        include(context.getPagePath(), context);
    }

    /** Writes the template at templatePath (a file system path); TemplateNotFoundException when there is none. */
    public void include(String templatePath, FusionContext context) throws IOException {
        File template = new File(templatePath);
        // A directory, like a missing file, raises TemplateNotFoundException.
        if (!template.isFile()) throw new TemplateNotFoundException(templatePath);
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        context.pageContext.getOut().write(runtime.getTemplateText(template, file -> {
            try {
                // Read as UTF-8 whatever the template's BOM or page encoding.
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A read failure leaves the lambda as UncheckedIOException, not IOException.
                throw new UncheckedIOException(e);
            }
        }));
    }
}
