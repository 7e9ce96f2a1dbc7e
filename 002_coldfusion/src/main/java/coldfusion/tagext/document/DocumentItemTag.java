/*
 * A tag that must sit inside a document tag or a document section tag. The pagebreak type writes
 * page-break HTML and skips its body. The header and footer types give a content provider for the
 * function named through setFunctionName to the nearest such ancestor at the end tag. When
 * evalAtPrint is false, doStartTag puts placeholder tokens in the CFDOCUMENT scope. The static
 * provider built in doEndTag captures output containing those tokens, and the scope is then
 * cleared.
 */
package coldfusion.tagext.document;

import coldfusion.document.DocumentItemInvalidType;
import coldfusion.document.DocumentMissingParentTagException;
import coldfusion.document.DocumentScope;
import coldfusion.document.HeaderFooterContentProviderImpl;
import coldfusion.document.StaticHeaderFooterContentProvider;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFOutput;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.lang.DocumentTagException;

import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.Tag;

import java.util.Map;

/**
 * Tag for adding document features (headers, footers, and page breaks).
 */
public class DocumentItemTag extends ChildTag implements FunctionGeneratorTag {

	private static final long serialVersionUID = 1L;
	private Tag parentTag = null;
	private String type = null;
	private String funcName;
	private Map extraAttributes = null; 
	/**
	 * Defaults to false, so the static provider is used unless the attribute is set.
	 */
	private boolean evalAtPrint;
	
    public DocumentItemTag()
    {
        super(DocumentTag.class);
    }
    
    public String getType() {
        return type;
    }

    /**
     * The type is compared ignoring case. It is assigned before the check, and any value other
     * than the three allowed ones throws.
     */
    public void setType(String type) {
        this.type = type;
        if(!type.equalsIgnoreCase("pagebreak")
        		&& !type.equalsIgnoreCase("header")
        		&& !type.equalsIgnoreCase("footer")){
        	throw new DocumentItemInvalidType(type);
        }
    }
    
    public void setAttributecollection(Map map)
    {
    	extraAttributes = map;
    }

    public void setAncestor(Tag ancestor)
    {
    	parentTag = ancestor;
    }
    

    public void setEvalAtPrint(boolean evalAtPrint){
    	this.evalAtPrint = evalAtPrint;
    }
    
    public boolean getEvalAtPrint(){
    	return evalAtPrint;
    }
    
    public int doStartTag() throws DocumentTagException
    {
    	onTagStart();
    	boolean bHasDocParent = false;
        // Walks up the parent chain to the nearest section or document tag. parentTag is left
        // pointing at it for doEndTag, which replaces any value set through setAncestor.
        parentTag = getParent();
        while(parentTag != null)
        {
        	if(parentTag instanceof DocumentSectionTag
        		|| parentTag instanceof DocumentTag)
        	{
        		bHasDocParent = true;
        		break;
        	}

        	parentTag = parentTag.getParent();
        }
 
        if(!bHasDocParent)
        {
        	throw new DocumentMissingParentTagException();
        }
        
        if(type.equalsIgnoreCase("pagebreak")){
        	try {
        		if(out instanceof CFOutput)
        			((CFOutput)out).cfoutput(true);
        		out.write("\n<br><p STYLE=\"page-break-before: always\"></p>\n");
        		if(out instanceof CFOutput)
        			((CFOutput)out).cfoutput(false);

        	}catch(Exception e) {
        		throw new DocumentTagException(e);
        	}
        	// A page break has no body, so no provider is built from it.
        	return Tag.SKIP_BODY;

        }
    	
        if(!evalAtPrint){
			// With these values set, page variables read in the UDF output literal tokens.
			// Example: CFDOCUMENT.CURRENTPAGENUMBER prints "{currentpagenumber}", which the static
			// provider later replaces with the real page number.
			DocumentScope docScope = (DocumentScope) (fContext.hiddenScope.get("CFDOCUMENT"));
			docScope.put("CURRENTPAGENUMBER", "{currentpagenumber}");
			docScope.put("TOTALPAGECOUNT", "{totalpagecount}");
			docScope.put("CURRENTSECTIONPAGENUMBER", "{currentsectionpagenumber}");
			docScope.put("TOTALSECTIONPAGECOUNT", "{totalsectionpagecount}");
		}
        return BodyTag.EVAL_BODY_BUFFERED;
    }
    
    public int doAfterBody() throws DocumentTagException
    {
        // The body is evaluated once and never repeated.
        return Tag.SKIP_BODY;
    }
    
    public int doEndTag() throws DocumentTagException
    {
    	// Without a function name no provider is built and nothing is registered with the parent.
    	if (funcName != null)
    	{    		
    		HeaderFooterContentProvider contentProvider;
    		if(evalAtPrint){
    			contentProvider = new HeaderFooterContentProviderImpl(pageContext, funcName,extraAttributes);
    		}else{
    			try {
    				// Building this provider runs the UDF right away, while the placeholder values
    				// from doStartTag are still in the scope.
    				contentProvider = new StaticHeaderFooterContentProvider(pageContext, funcName, extraAttributes);
    			}catch(Throwable th){
    				throw new DocumentTagException(th);
    			}
    		}
    		
	        // A section ancestor takes precedence because the walk stops at the nearest match. Any
	        // type other than "header" is registered as a footer.
	        if(parentTag instanceof DocumentSectionTag)
	        {
	        	if (type.equalsIgnoreCase("header")){
	        		((DocumentSectionTag)parentTag).setHeaderContentProvider(contentProvider);
	        	}else{
	        		((DocumentSectionTag)parentTag).setFooterContentProvider(contentProvider);
	        	}
	        }
	        else if(parentTag instanceof DocumentTag)
	        {
	        	if (type.equalsIgnoreCase("header"))
	        		((DocumentTag)parentTag).setHeaderContentProvider(contentProvider);
	        	else
	        		((DocumentTag)parentTag).setFooterContentProvider(contentProvider);
	        }
	        else
	        	throw new DocumentMissingParentTagException();	        
	        
	        if(!evalAtPrint){
				DocumentScope docScope = (DocumentScope) (fContext.hiddenScope.get("CFDOCUMENT"));
				// This clears the whole CFDOCUMENT scope, not only the four placeholder keys, and
				// it happens after the static provider has captured its content.
				docScope.clear();
			}
    	}
        
        onTagEnd();
    	return Tag.EVAL_PAGE;
    }
    
    public void setFunctionName(String funcName)
    {
    	this.funcName = funcName;
    }
    
    /**
     * parentTag is not reset here because doStartTag looks it up again.
     */
    @Override
    public void release() 
    {
        type = null;
        funcName = null;
        extraAttributes = null;
        evalAtPrint=false;
        super.release();
    }

}
