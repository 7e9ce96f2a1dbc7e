/*
 * Runs a header or footer UDF once, when the provider is built, and keeps the text it writes. Each
 * later getContent call only puts page numbers into the placeholder tokens in that stored text.
 * Before the call, any map held under ATTRIBUTE in the active function's local scope is merged
 * under the caller's arguments.
 */
package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.util.HashMap;
import java.util.Map;

/**
 * This class evaluate udf for document tag that has evalAtPrint attribute set to false
 * It will also replace currentPageNumber, totalpagecount, currentSectionPagenumber, and totalSectionPageCount 
 * directly in the evaluated tag contents
 *
 */
public class StaticHeaderFooterContentProvider implements HeaderFooterContentProvider {
	
    private String content;
	private PageContext pageContext;
	private String charset = RuntimeServiceImpl.getDefaultCharset();
	
	public StaticHeaderFooterContentProvider(PageContext pageContext, String func, Map attrs) throws Throwable
	{
		this.pageContext = pageContext;
		// The UDF runs only here, so its output is fixed for the whole document and getContent
		// never calls it again.
		content = invokeFunction(func, attrs);
	}
	
	/**
	 * Example: stored text "Page {currentpagenumber} of {totalpagecount}" with currPageNo 3 and
	 * totalPageCount 10 gives "Page 3 of 10". Tokens that are missing from the text are left as
	 * they are.
	 */
	@Override
	public String getContent(int currPageNo, int totalPageCount, int sectionPageNo, int totalSectionPageCount) throws Throwable {
		//Replace the currentpagenumber placeholder with current page number
		String contentToReturn = StringFunc.Replace(content, "{currentpagenumber}", String.valueOf(currPageNo),"ALL",true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{currentsectionpagenumber}", String.valueOf(sectionPageNo),"ALL",true);
		
		//Replace the totalpagecount placeholder with total page count
		contentToReturn = StringFunc.Replace(contentToReturn, "{totalpagecount}", String.valueOf(totalPageCount),"ALL",true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{totalsectionpagecount}", String.valueOf(totalSectionPageCount),"ALL",true);
        return contentToReturn;
	}

	@Override
	public String getCharset() {
		return charset;
	}
	private String invokeFunction(String funcName, Map args) throws Throwable 
	{
		CFPage cfpage = (CFPage)pageContext.getPage();
		// A null argument map becomes an empty map, so the merge and the UDF call always get a
		// map.
		args = (args == null)? new HashMap() : args;
		LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();
		
		if(funcScope != null){			
			Object obj = funcScope.get(Key.ATTRIBUTE);
			if(obj != null && obj instanceof Map){
				Map attributes = (Map)obj;
				// The attributes are copied so the active function's map is not changed, and
				// putAll lets the caller's arguments win. Example: attributes {a=1,b=2} with args
				// {b=9} gives {a=1,b=9}.
				Map tmp = new HashMap(attributes);				
				tmp.putAll(args);
				args = tmp;
			}
		}
		UDFMethod meth = (UDFMethod)cfpage._get(funcName);

		try
	    {	    	
			// Pushing a body sends everything the UDF writes into this buffer, so its output
			// becomes the return value. The finally block pops it even when the UDF throws.
			BodyContent bodyContent = pageContext.pushBody();
	        CFPage._invokeUDF(meth, funcName, cfpage, new Object[] { args });
			return bodyContent.getString();
	    }
	    finally
	    {	        
	        pageContext.popBody();
	    }
	}
}
