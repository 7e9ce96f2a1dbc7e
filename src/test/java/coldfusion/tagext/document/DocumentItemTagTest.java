/*
 * Drives DocumentItemTag the way compiled page code would. Setup binds a NeoPageContext to a page
 * whose "itembody" function stands for the tag's body, and makes its FusionContext current. Each
 * test then builds a DocumentTag, or a section inside one, as the parent and runs an item's
 * doStartTag and doEndTag. The body function counts its runs and writes the page number and total
 * page count it finds in the hidden CFDOCUMENT scope, plus its first argument. So each expected
 * string shows which numbers the content provider put in that scope, and that the attribute
 * collection reached the body.
 */
package coldfusion.tagext.document;

import coldfusion.document.DocumentItemInvalidType;
import coldfusion.document.DocumentMissingParentTagException;
import coldfusion.document.DocumentScope;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoJspWriter;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import jakarta.servlet.jsp.tagext.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DocumentItemTagTest {
    private NeoPageContext pc;
    /**
     * Counts body runs, which shows whether an item's body ran once at tag time or again for each
     * page.
     */
    private int runs;

    /** A page whose cfdocumentitem body the compiler made into the function "itembody". */
    class Page extends CFPage {
        Page() {
            variables.put("itembody", new UDFMethod() {
                public String getName() { return "itembody"; }
                public Object runFunction(CFPage page, Object[] args) throws Exception {
                    runs++;
                    // The cast assumes that whatever runs the body has already put a DocumentScope
                    // under CFDOCUMENT in the current context's hidden scope.
                    DocumentScope doc = (DocumentScope) FusionContext.getCurrent().hiddenScope.get("CFDOCUMENT");
                    page.pageContext.getOut().write("Page " + doc.get("currentpagenumber") + " of " + doc.get("TOTALPAGECOUNT")
                            + " " + args[0]);
                    return null;
                }
            });
        }
    }

    @BeforeEach
    void page() {
        FusionContext fc = new FusionContext();
        pc = new NeoPageContext();
        CFPage page = new Page();
        page.pageContext = pc;
        pc.initialize(page, null, null, null, false, 0, false);
        pc.setFusionContext(fc);
        fc.pageContext = pc;
        // The body finds the scope through FusionContext.getCurrent(), so the context must be
        // current on this thread; leave() clears it so no test sees another's.
        FusionContext.setCurrent(fc);
    }

    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
    }

    private DocumentTag document() {
        DocumentTag doc = new DocumentTag();
        doc.setPageContext(pc);
        doc.doStartTag();
        return doc;
    }

    private DocumentItemTag item(Tag parent, String type, boolean evalAtPrint) {
        DocumentItemTag item = new DocumentItemTag();
        item.setPageContext(pc);
        item.setParent(parent);
        item.setType(type);
        item.setEvalAtPrint(evalAtPrint);
        // This single entry is the body's first argument and shows up as "{k=v}" in the expected
        // text.
        item.setAttributecollection(Map.of("k", "v"));
        item.setFunctionName("itembody");
        return item;
    }

    @Test
    void headersAndFootersGoToTheEnclosingDocument() throws Throwable {
        DocumentTag doc = document();
        DocumentItemTag header = item(doc, "HEADER", false);
        // 2 asks for the body to be buffered (BodyTag.EVAL_BODY_BUFFERED).
        assertEquals(2, header.doStartTag());
        assertEquals(Tag.EVAL_PAGE, header.doEndTag());
        assertEquals(1, runs);
        // With evalAtPrint false the body already ran once by doEndTag. runs is still 1 after two
        // pages with different numbers, so its output is kept and the page numbers are filled in
        // on each getContent call.
        assertEquals("Page 3 of 9 {k=v}", doc.getHeaderContentProvider().getContent(3, 9, 1, 2));
        assertEquals("Page 4 of 9 {k=v}", doc.getHeaderContentProvider().getContent(4, 9, 2, 2));
        assertEquals(1, runs);
        assertEquals("UTF-8", doc.getHeaderContentProvider().getCharset());

        // Lower-case "footer" is accepted like "HEADER". With evalAtPrint true the body runs again
        // for each getContent, so two pages take runs from 1 to 3.
        DocumentItemTag footer = item(doc, "footer", true);
        footer.doStartTag();
        footer.doEndTag();
        assertEquals("Page 2 of 5 {k=v}", doc.getFooterContentProvider().getContent(2, 5, 2, 5));
        assertEquals("Page 3 of 5 {k=v}", doc.getFooterContentProvider().getContent(3, 5, 3, 5));
        assertEquals(3, runs);
        // Neither item wrote its body's output into the page's own writer.
        assertEquals("", ((NeoJspWriter) pc.getOut()).getString());
    }

    @Test
    void sectionsTakeTheirOwnItems() throws Throwable {
        DocumentTag doc = document();
        DocumentSectionTag section = new DocumentSectionTag();
        section.setPageContext(pc);
        section.setParent(doc);
        section.doStartTag();
        DocumentItemTag footer = item(section, "footer", false);
        footer.doStartTag();
        footer.doEndTag();
        // An item under a section registers with the section and leaves the document's footer
        // unset.
        assertNull(doc.getFooterContentProvider());
        assertEquals("Page 1 of 1 {k=v}", section.getFooterContentProvider().getContent(1, 1, 1, 1));
    }

    @Test
    void pageBreaksAndErrors() throws Exception {
        DocumentItemTag pageBreak = item(document(), "pagebreak", false);
        assertEquals(Tag.SKIP_BODY, pageBreak.doStartTag());
        pc.getOut().print("after");
        // A page break has no body; it writes its markup straight to the page output, ahead of
        // anything written after it.
        assertEquals("\n<br><p STYLE=\"page-break-before: always\"></p>\nafter", ((NeoJspWriter) pc.getOut()).getString());
        assertThrows(DocumentMissingParentTagException.class, () -> item(null, "header", false).doStartTag());
        // The lambda only builds the item, so the unknown type is rejected by a setter inside
        // item(), before any tag method runs.
        assertEquals("The type \"watermark\" of cfdocumentitem must be pagebreak, header or footer.",
                assertThrows(DocumentItemInvalidType.class, () -> item(document(), "watermark", false)).getMessage());
    }
}
