/*
 * Tests guardrails backed by a component. CfcInputGuardrail and CfcOutputGuardrail load the
 * component by webroot path or by class name, call its validate with the message, and turn the
 * struct it returns into a GuardrailOutcome, with failures recorded in GuardrailFailureContext.
 * WordGuard is the component used, and it answers by the words in the message. The root directory
 * property places the webroot in a temporary directory.
 */
package coldfusion.ai.llm.guardrail;

import coldfusion.ai.AIExceptions;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class CfcGuardrailTest {
    @TempDir
    static Path root;
    static String cfc;

    /** A guardrail component: its validate answers by the words in the message. */
    public static class WordGuard extends CFPage {
        public WordGuard() {
            variables.put("validate", new UDFMethod() {
                public String getName() { return "validate"; }
                public Object runFunction(CFPage page, Object[] args) {
                    String message = (String) args[0];
                    // The null return for the message none exercises the handling of a missing
                    // result.
                    if (message.equals("none")) return null;
                    Struct result = new Struct();
                    FusionContext context = FusionContext.getCurrent();
                    // Reports async only when the calling thread's current context is flagged
                    // async, and the last test reads this back.
                    result.put("message", context != null && context.isAsyncThread() ? "async" : null);
                    // The checks run in this order, so a message with both bad and fix fails. The
                    // mixed-case names (Failure, successWith, FATAL) test the mapping to outcome
                    // types, and maybe matches no known type.
                    result.put("result", message.contains("bad") ? "Failure" : message.contains("fix") ? "successWith"
                            : message.contains("stop") ? "FATAL" : message.contains("again") ? "reprompt"
                            : message.contains("odd") ? "maybe" : "success");
                    result.put("repromptMessage", message.contains("fix") || message.contains("again") ? "rephrased" : null);
                    return result;
                }
            });
        }
    }

    public static class NoValidate extends CFPage {
    }

    @BeforeAll
    static void webroot() {
        System.setProperty("coldfusion.rootDir", root.toString());
        // The path below wwwroot follows WordGuard's package and nested class name, and the tests
        // expect WordGuard's answers through it.
        cfc = root.resolve("wwwroot/coldfusion/ai/llm/guardrail/CfcGuardrailTest$WordGuard.cfc").toString();
    }

    @AfterAll
    static void reset() {
        System.clearProperty("coldfusion.rootDir");
    }

    @AfterEach
    void leave() {
        FusionContext.setCurrent(null);
        GuardrailFailureContext.clear();
    }

    @Test
    void componentsDecideWhatPasses() {
        CfcInputGuardrail input = new CfcInputGuardrail(cfc);
        GuardrailOutcome ok = input.validate("hello");
        assertEquals(GuardrailOutcome.Type.SUCCESS, ok.type);
        assertEquals("hello", ok.message);
        assertNull(GuardrailFailureContext.get());

        GuardrailOutcome blocked = input.validate("bad words");
        assertEquals(GuardrailOutcome.Type.FAILURE, blocked.type);
        // WordGuard leaves message null here, so the default text is used and the failure is
        // recorded as the component path together with input.
        assertEquals(GuardrailConstants.DEFAULT_VALIDATION_FAILED, blocked.message);
        assertArrayEquals(new String[] { cfc, "input" }, GuardrailFailureContext.get());

        CfcOutputGuardrail output = new CfcOutputGuardrail("coldfusion.ai.llm.guardrail.CfcGuardrailTest$WordGuard");
        // For successWith, the repromptMessage "rephrased" becomes the outcome's message.
        assertEquals("rephrased", output.validate("fix this").message);
        assertEquals(GuardrailOutcome.Type.SUCCESS_WITH, output.validate("fix this").type);
        assertNull(GuardrailFailureContext.get(), "each validation starts clean");
        assertEquals(GuardrailOutcome.Type.REPROMPT, output.validate("again").type);
        GuardrailOutcome fatal = output.validate("stop");
        assertEquals(GuardrailOutcome.Type.FATAL, fatal.type);
        assertEquals(GuardrailConstants.DEFAULT_FATAL_ERROR, fatal.message);
        assertEquals("output", GuardrailFailureContext.get()[1]);
        // An unknown result type is not thrown and becomes the outcome's message.
        assertEquals("Unknown guardrail result type: maybe", output.validate("odd").message);
        assertEquals(GuardrailConstants.ERROR_INVALID_RESULT, output.validate("none").message);
    }

    @Test
    void theComponentMustBeUnderTheWebRootAndHaveValidate() {
        assertThrows(AIExceptions.GuardrailCfcPathEmptyException.class, () -> new CfcInputGuardrail(" "));
        // The .. segment climbs out of wwwroot, so the path is refused with the security message.
        assertEquals(GuardrailConstants.SECURITY_VIOLATION_MESSAGE, assertThrows(AIExceptions.GuardrailSecurityException.class,
                () -> new CfcInputGuardrail(root.resolve("wwwroot/../outside/Guard.cfc").toString())).getMessage());
        assertThrows(AIExceptions.GuardrailSecurityException.class, () -> new CfcInputGuardrail("/etc/Guard.cfc"));
        assertEquals("The guardrail component could not be initialized.", assertThrows(AIExceptions.GuardrailInitializationException.class,
                () -> new CfcInputGuardrail("coldfusion.ai.llm.guardrail.CfcGuardrailTest$NoValidate")).getMessage());
        assertThrows(AIExceptions.GuardrailInitializationException.class, () -> new CfcInputGuardrail("no.such.Guard"));
    }

    @Test
    void validationOnAnotherThreadRunsInTheCapturedRequest() throws Exception {
        FusionContext request = new FusionContext();
        request.pageContext = new NeoPageContext();
        request.pageContext.setFusionContext(request);
        FusionContext.setCurrent(request);
        CfcInputGuardrail input = new CfcInputGuardrail(cfc);
        // supplyAsync with no executor runs validate on a common-pool thread. The answer async
        // shows the component saw a current context flagged async there, and that text replaces
        // the default failure text.
        GuardrailOutcome outcome = CompletableFuture.supplyAsync(() -> input.validate("bad")).get();
        assertEquals("async", outcome.message);
    }
}
