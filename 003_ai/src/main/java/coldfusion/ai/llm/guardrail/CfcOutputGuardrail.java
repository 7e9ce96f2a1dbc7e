package coldfusion.ai.llm.guardrail;

/** A guardrail on the output of a language model, decided by a component's validate(message). */
public class CfcOutputGuardrail extends AbstractCfcGuardrail {
    public CfcOutputGuardrail(String cfcPath) {
        super(cfcPath);
    }

    /**
     * Tells the shared component code that this guardrail checks the model's output.
     */
    protected String getGuardrailType() {
        return GuardrailConstants.TYPE_OUTPUT;
    }

    public GuardrailOutcome validate(String message) {
        // Same outcome logic as the input guardrail; only the type differs.
        return GuardrailOutcome.validate(this, message);
    }
}
