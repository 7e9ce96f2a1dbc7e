package coldfusion.runtime;

/** A scope of variables that pages name, such as the application scope. */
public class Scope extends Struct {
}
