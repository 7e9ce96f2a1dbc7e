package coldfusion.ai.llm.guardrail;

/** A guardrail on the input of a language model, decided by a component's validate(message). */
public class CfcInputGuardrail extends AbstractCfcGuardrail {
    public CfcInputGuardrail(String cfcPath) {
        super(cfcPath);
    }

    /**
     * Tells the shared component code that this guardrail checks the model's input.
     */
    protected String getGuardrailType() {
        return GuardrailConstants.TYPE_INPUT;
    }

    public GuardrailOutcome validate(String message) {
        // Same outcome logic as the output guardrail; only the type differs.
        return GuardrailOutcome.validate(this, message);
    }
}
