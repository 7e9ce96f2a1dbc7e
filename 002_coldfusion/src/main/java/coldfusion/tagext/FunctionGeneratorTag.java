package coldfusion.tagext;

/** A tag whose body the page compiler turns into a function of the page. */
public interface FunctionGeneratorTag {
    /** The name of the page function made from the tag's body. */
    void setFunctionName(String name);
}
