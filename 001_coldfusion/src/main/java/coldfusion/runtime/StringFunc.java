package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.util.LruCache;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SafeRegex;
import coldfusion.util.Utils;

import com.google.re2j.Matcher;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

public final class StringFunc {
    private static final String[] dayOfWeek = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    private static final String spaces = "                                     ";
    private static final int PATTERN_CACHE_SIZE = SafeRegex.intSetting(
            "coldfusion.saferegex.stringfunc.patterncachesize", 2000);
    /**
     * Compiles a pattern on a cache miss. A malformed pattern surfaces as RuntimeWrapper, while
     * the cased caches throw MalformedRegularExpressionException carrying the message and the
     * pattern.
     */
    private static final LruCache patternsOroDefault = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) {
            try {
                return new Perl5Compiler().compile((String) key);
            } catch (MalformedPatternException e) {
                throw new RuntimeWrapper(e);
            }
        }
    };
    /**
     * The key includes the case flag, so one pattern text compiled both ways occupies two separate
     * entries. The two compile options differ only by casesensitive.
     */
    private static final LruCache patternsOroCased = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) {
            CasedPatternKey k = (CasedPatternKey) key;
            try {
                return new Perl5Compiler().compile(k.pattern,
                        k.casesensitive ? Perl5Compiler.SINGLELINE_MASK
                                : Perl5Compiler.SINGLELINE_MASK | Perl5Compiler.CASE_INSENSITIVE_MASK);
            } catch (MalformedPatternException e) {
                throw new MalformedRegularExpressionException(e.getMessage(), k.pattern);
            }
        }
    };
    private static final LruCache patternsJavaDefault = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) { try { return Pattern.compile((String) key); } catch (PatternSyntaxException e) { throw new RuntimeWrapper(e); } }
    };
    private static final LruCache patternsJavaCased = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) {
            CasedPatternKey k = (CasedPatternKey) key;
            try { return k.casesensitive ? Pattern.compile(k.pattern) : Pattern.compile(k.pattern, Pattern.CASE_INSENSITIVE); }
            catch (PatternSyntaxException e) { throw new MalformedRegularExpressionException(e.getMessage(), k.pattern); }
        }
    };

    /** Internal cache key for patternsOroCased / patternsJavaCased. */
    private static final class CasedPatternKey {
        final String pattern;
        final boolean casesensitive;

        CasedPatternKey(String pattern, boolean casesensitive) {
            this.pattern = pattern;
            this.casesensitive = casesensitive;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CasedPatternKey)) return false;
            final CasedPatternKey other = (CasedPatternKey) o;
            return this.casesensitive == other.casesensitive && this.pattern.equals(other.pattern);
        }

        @Override
        public int hashCode() {
            // The cased and uncased keys for one pattern differ in hash by exactly 1.
            return pattern.hashCode() * 31 + (casesensitive ? 1 : 0);
        }
    }

    private static final String EOL = System.getProperty("line.separator"); // Line separator

    static org.apache.oro.text.regex.Pattern escPattern;
    static org.apache.oro.text.regex.Pattern backrefPattern;
    static Pattern escPatternJava;
    static final String escSubstitution = "$1\\\\";
    static final String backrefSubstitution = "$1\\$";

    static {
        try {
            Perl5Compiler compiler = new Perl5Compiler();
            // this pattern escapes the '$' symbol and backslashes that do not start an escape
            escPattern = compiler.compile("(\\A|.)(?=\\$|\\\\(?!\\\\*[\\dUuLlE]))", Perl5Compiler.READ_ONLY_MASK);
            // this pattern turns \N backreferences into $N
            backrefPattern = compiler.compile("(\\A|[^\\\\]|(\\A|[^\\\\])\\\\\\\\)\\\\(?=\\d+)", Perl5Compiler.READ_ONLY_MASK);

            String regExSpecialChars = "<([{\\^-=$!|]})?*+.>";
            // Prefixes every character with a backslash so that each one is literal inside the
            // character class. For example, "<" becomes "\<".
            String regExSpecialCharsRE = regExSpecialChars.replaceAll(".", "\\\\$0");
            escPatternJava = Pattern.compile("["+regExSpecialCharsRE+"]");
        }
        catch (MalformedPatternException e) {
            e.printStackTrace();
        }
        catch (PatternSyntaxException ex) {
            ex.printStackTrace();
        }
    }

    /**
   * Center-justify, pads on either side with spaces to fill <TT>len</TT> characters.
   * @see LJustify
   * @see RJustify
   */
    public static String Cjustify(String str, int flen) {
        if (flen <= 0) throw new InvalidFunctionArgException("CJustify", 2, flen, "positive integer");
        int strlen = str.length();
        if (strlen >= flen) return str;
        // An odd leftover space goes on the right. For example, Cjustify("ab", 5) gives " ab  ".
        int fstart = (flen-strlen)/2;
        char[] s = new char[flen];
        for (int i = 0; i < flen; i++) s[i] = ' ';
        for (int i = 0; i < strlen; i++) {
            s[i+fstart] = str.charAt(i);
        }
        return new String(s);
    }

/**
* Left-justify, pads on right with spaces to fill <TT>len</TT> characters.
* @see CJustify
* @see RJustify
*/

    public static String Ljustify(String str,int flen) {
        if (flen <= 0) throw new InvalidFunctionArgException("LJustify", 2, flen, "positive integer");
        int strlen = str.length();
        if (strlen >= flen) return str;

        StringBuilder out = new StringBuilder(flen);
        out.append(str);
        do { // Loop until you reach flen
            // spaces is a fixed run of blanks, so long padding is appended in chunks until flen is
            // reached.
            int remain = flen - out.length(); // Fill in the rest of the string with spaces
            if (remain > spaces.length()) out.append(spaces);
            else out.append(spaces.substring(0, remain));
        } while (out.length() < flen);

        return out.toString();
    }

/**
* Right-justify, pads on left with spaces to fill <TT>len</TT> characters.
* @see CJustify
* @see LJustify
*/
    public static String Rjustify(String str,int flen) {
        int strlen = str.length();
        if (flen <= 0) throw new InvalidFunctionArgException("RJustify", 2, flen, "positive integer");
        if (strlen >= flen) return str;
        StringBuilder out = new StringBuilder(flen);
        do {
            // Only flen - strlen blanks are added before str is appended.
            int remain = (flen - strlen) - out.length();
            if (remain > spaces.length()) out.append(spaces);
            else out.append(spaces.substring(0,remain));
        } while (out.length() < flen-strlen);
        out.append(str);
        return out.toString();
    }

/**
* Compare two string.
* Returns 1 if s1>s2, -1 if s1<s2, and 0 if s1==s2.
* @see String#compareTo
*/
    public static int compare(String s1, String s2, boolean nocase) {
        // Normalizes compareTo's arbitrary magnitude to -1, 0 or 1.
        int i = nocase? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        if (i == 0) return 0;
        else if (i < 0) return -1;
        else return 1;
    }

/**
* Day of week (1=Sunday, 7=Saturday) to String.
*/
    public static String DayOfWeekAsString(int num){
        // An out-of-range value returns a text marker rather than throwing.
        if (num>=1 && num <=7)
            return dayOfWeek[num-1];
        else return "Invalid DayOfWeek";
}

    /**
     * @param start starts searching at this position in the underlying String (i.e., 1 put you at the beginning)
     * @return the position(1 based) in search string where theString begins.  Return 0 if
     * not found.
     */
    public static int Find(String sub, String str, int start) {
        // An empty sub returns start unchanged, even when start is beyond the string. A miss gives
        // -1 + 1, which is 0.
        if (sub.length()==0) return start;
        return str.indexOf(sub, (start-1) ) + 1;
    }

/**
* Finds the 1-based position where <tt>sub</tt> occurs in <tt>str</tt>,
* searching from <tt>start</tt>, case-insensitive.
*/
    public static int FindNoCase(String sub, String str, int start) {
        if (sub.length()==0) return start;
        // Lowercasing can change the length of a string (for example, "İ" becomes two chars).
        // Positions in x only match positions in str when both lengths are unchanged, so the
        // indexOf shortcut is taken only then.
        String x = str.toLowerCase();
        int subLen = sub.length();
        int strLen = str.length();
        
        if (x.length()==strLen) {
            String y = sub.toLowerCase();
            if (y.length()==subLen) {
                int idx = x.indexOf(y,start - 1);
                return idx+1;
            }
        }
        
        //fallback
        for (int i=(start-1); i+subLen<=strLen; i++) {
            if (str.substring(i,i+subLen).equalsIgnoreCase(sub)) {
                return i+1;
            }
        }
        
        return 0;
    }
/**
* Finds the first occurance of one of the characters from a particular string in input string. Returns 0 if not found.
* @param start starts searching at this position in the underlying String (i.e., 1 put you at the beginning)
*/
    public static int FindOneOf(String set, String str, int start) {
        int startpos = start-1;
        int length = set.length();
        if (length == 0)return 0;
        // min starts at str.length() as the not-found marker. The loop stops early once a char is
        // found at the start position, because nothing can come before it. For example,
        // FindOneOf("xy", "axby", 1) gives 2.
        int min = str.length();
        for(int i =0; i< length; i++){
        char ch = set.charAt(i);
        int idx = str.indexOf(ch,startpos);
        if(idx<min && idx!=-1){
        min = idx;
        if (min == (startpos))break;
        }
        }
        if(min<str.length())return min+1;
        else return 0;
    }

    /**
     * Returns the token given the string str, index and delimiter
     * Throws an error if index is not positive.
     */
    public static String GetToken(String str, int index, String delimiter) {
        if (index <= 0)
            throw new InvalidFunctionArgException("GetToken", 2, index, "positive integer");

        // Every character of delimiter separates tokens, and runs of delimiters are merged. For
        // example, GetToken("a,,b", 2, ",") gives "b". An index beyond the token count gives "".
        StringTokenizer t = new StringTokenizer(str, delimiter);
        int tokenCount = t.countTokens();

        if ((tokenCount < index) || (index < 1))
            return "";
        else {
            for (int i = index - 1; i > 0; i--)
                t.nextToken();

            return t.nextToken();
        }
    }

/**
* Insert the passed substring into the string after the position specified.
*/
    public static String Insert(String sub, String str, int pos) {
        // pos is the number of characters kept before sub. 0 prepends and str.length() appends.
        // For example, Insert("X", "abc", 1) gives "aXbc". A larger pos throws.
        if (pos < 0) throw new InsertParamsNegativeIndexException();
        int p = pos-1;

        if (p == -1) return (sub+str);
        if (p > (str.length()-1)) throw new InsertParamsException(str, pos);
        if (p == str.length()-1) return (str+sub);
        return (str.substring(0,p+1) + sub + str.substring(p+1));
    }

/**
* Returns the string with leading whitespace trimmed
*/
    public static String LTrim(String s) {
        if (s.length() == 0) return "";
        int i, length = s.length();
        for (i = 0; i < length; i++) {
            char ch = s.charAt(i);
            // Only space, tab, CR and LF are trimmed. This differs from String.trim, which removes
            // every char up to ' '.
            if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n')) continue;
            else break;
        }
        return (s.substring(i));
    }

/**
* Returns the string with trailing whitespace trimmed
*/
    public static String RTrim(String s) {
        if (s.length() == 0) return "";
        int i;
        for (i = (s.length()-1); i >= 0; i--) {
            char ch = s.charAt(i);
            if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n')) continue;
            else break;
        }
        // When s is all whitespace, i ends at -1 and the result is "".
        return (s.substring(0,i+1));
    }

/**
* Removes the chars in the input string.
* @param start position
* @param count number of characters to remove
*/
    public static String RemoveChars(String str, int start, int count) {
        if (start < 1)
            throw new InvalidFunctionArgException("RemoveChars", 2, start, "positive integer");
        if (count < 0)
            throw new InvalidFunctionArgException("RemoveChars", 3, count, "non-negative integer");
        if (start > str.length()) throw new RemoveCharsParamsException(str, start);
        // For example, RemoveChars("abcdef", 2, 3) gives "aef". A count of 0 makes c -1, so the
        // two slices rejoin to the unchanged string.
        int p = start-1, c = count-1;

        String retstr;

        if (p >= 0 && p < str.length()) {
            if ((p+c) >= str.length()) {
                retstr = str.substring(0, p);
            }
            else {
                retstr = str.substring(0, p) + str.substring((p+c+1));
            }
        }
        else {
            retstr = str;
        }
        return retstr;
    }

/**
* Repeats the passed string given number of times.
*/
    public static String RepeatString(String str, int count) {
        if (count == 0) return "";
        else if (count < 0)
            throw new InvalidFunctionArgException("RepeatString", 2, count, "non-negative integer");

        StringBuilder finalstr = new StringBuilder(count * str.length());
        for (int i=0; i<count; i++) {
            finalstr.append(str);
        }
        return finalstr.toString();
    }

    /**
     * <P>Find and replaces the search substring with the replacement substring
     *   in the <TT>input</TT>. If <TT>scope</TT> is set to the literal
     *   string value "ALL", all occurrences of <TT>search</TT>
     *   in <TT>input</TT> are replaced. If scope is any other string,
     *   only the first occurrence of <TT>search</TT> in <TT>input</TT> is replaced.
     *   If <TT>casesensitive</TT> is false, all occurrences of the substring
     *   are replaced in a case-insensitive manner.</P>
     */
    public static String Replace (String input_orig, String search_orig, Object strOrCallbackUDF, String scope, boolean casesensitive) {
        int searchlength = search_orig.length();
        boolean isCallBackDefined = false;
        String replace = null;

		if (strOrCallbackUDF instanceof UDFMethod) {
			isCallBackDefined = true;
        } else {
            replace = Cast._String(strOrCallbackUDF);
        }
        //Check for blank string first
        if (searchlength == 0) return input_orig;
        String input , search;
        // Converting to upper case once so as to avoid converting again and again in each iteration.
        if (casesensitive){
            input = input_orig ;
            search = search_orig;
        }
        else{
            // Both copies come from converToUpper, so input has the same length as input_orig.
            // Indexes found in input are used to slice input_orig, which keeps the original casing
            // in the output.
            input = converToUpper (input_orig);
            search = converToUpper (search_orig);
        }
        int index = input.indexOf(search);

        
        // Returns the same input object when there is no match.
        if (index == -1) return input_orig;
        
        StringBuilder output = new StringBuilder(input.length());

        int lastindex = 0;

        // Any scope other than "ALL" (case-insensitive) replaces only the first occurrence.
        if (scope.equalsIgnoreCase("ALL")) {
            int count = 1;
            while (index != -1) {
                if (isCallBackDefined) {
                	// The callback receives the search text (uppercased when matching is
                	// case-insensitive), the 0-based index, the unmodified input and a 1-based
                	// occurrence count.
                	replace = invokeCallback_replace((UDFMethod) strOrCallbackUDF, new Object[]{search, index, input_orig, count++});
                }
                output.append(input_orig.substring(lastindex, index))
                .append(replace);
                // The search resumes after the replaced occurrence, so overlapping occurrences are
                // skipped. For example, "aaa" with "aa" replaced by "b" under ALL gives "ba".
                lastindex = (index + searchlength);
                index = input.indexOf(search, lastindex);
            }
        } else {
            if (isCallBackDefined) {
            	replace = invokeCallback_replace((UDFMethod) strOrCallbackUDF, new Object[]{search, index, input_orig, 1});
            }
            output.append(input_orig.substring(0, index))
            .append(replace);
            lastindex = (index + searchlength);
        }

        if (lastindex < input.length()){
            output.append(input_orig.substring(lastindex));
        }
        return output.toString();
    }

    /**
     * Uppercases one char at a time because Character.toUpperCase(char) always maps one char to
     * one char, so the result has the same length as orig. String.toUpperCase can grow the text
     * ("ß" becomes "SS"), and then Replace's indexes into the uppercased copy would no longer line
     * up with input_orig.
     */
    private static String converToUpper(String orig){
        char[] carraySearchOrig = orig.toCharArray();
        for (int i =0; i< carraySearchOrig.length; i++){
            carraySearchOrig[i] = Character.toUpperCase(carraySearchOrig[i]);
        }
        return new String (carraySearchOrig);
    }
    
    /**
     * Needs a current FusionContext with a page. Any throwable from the callback, checked or not,
     * is rethrown wrapped in RuntimeWrapper. The result is converted with toString.
     */
    private static String invokeCallback_replace(UDFMethod callBackFunc, Object[] params) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        try {
            Object retVal = CFPage._invokeUDF(callBackFunc, callBackFunc.getName(), cfpage, params);
            return retVal.toString();
        } catch (Throwable throwable) {
            throw new RuntimeWrapper(throwable);
        }
    }
    
/**
* Replaces passed search string with the replacement string and the passed scope
*/
    public static String Replace (String input, String search, String replace, String scope) {
        return Replace(input, search, replace, scope, true);
    }

/**
* Replaces passed search string with the replacement string and the passed scope (case-insensitive)
*/
    public static String ReplaceNoCase (String input, String search, String replace, String scope) {
        return Replace(input, search, replace, scope, false);
    }

/**
* Replaces passed search string with replacement string and scope passed
* starting at the <tt>start</tt> position
*/
    public static String Replace (String input, String search, Object strOrCallbackUDF , String scope, int start) {
        if ((start < 1) || (start > input.length())) {
            throw new IllegalArgumentException(RB.getString(CFPage.class, "CFPage.replace.start", Integer.valueOf(start)));
        }
        // Indexes passed to a callback are relative to this substring, and the callback's input
        // argument is the substring. The prefix before start is reattached unchanged.
        String result = Replace(input.substring(start-1), search, strOrCallbackUDF, scope, true);
        if (start == 1) {
            return result;
        } else {
            return input.substring(0,start-1) + result;
        }
    }

/**
* Replaces passed search string with replacement string and scope passed (case-insensitive)
* starting at the <tt>start</tt> position
*/
    public static String ReplaceNoCase (String input, String search, Object strOrCallbackUDF, String scope, int start) {
        if ((start < 1) || (start > input.length())) {
            throw new IllegalArgumentException(RB.getString(CFPage.class, "CFPage.replace.start", Integer.valueOf(start)));
        }
        String result = Replace(input.substring(start-1), search, strOrCallbackUDF, scope, false);
        if (start == 1) {
            return result;
        } else {
            return input.substring(0,start-1) + result;
        }
    }

/**
* Takes a list of values for search and replace strings and replaces them in the input string.
*/
    public static String ReplaceList (String s, String s1s, String s2s, String s1sDelim, String s2sDelim, boolean includeEmptyFields, boolean casesensitive) {
        String s1sEscapedDelim = ListFunc.escapeDelim(s1sDelim, false);
        String s2sEscapedDelim = ListFunc.escapeDelim(s2sDelim, false);

        String[] tokens1;
        String[] tokens2;

        // break into the arrays -1 limit keeps trailing empty strings
        tokens1 = s1s.split(s1sEscapedDelim, -1);
        tokens2 = s2s.split(s2sEscapedDelim, -1);
        
        int i = 0, j = 0;
        // Search and replacement tokens advance independently. An empty search token is skipped
        // without consuming a replacement. When includeEmptyFields is false, an empty replacement
        // is skipped and the next one is used for the same search token.
        while (i < tokens1.length) {
            String r = tokens1[i];

            // we've found an empty string in the list, such as ||a|b, continue
            if ("".equals(r)) {
                i++;
                continue;
            }

            String t;
            if (j < tokens2.length) {
                t = tokens2[j];
            }
            else {
                // Once the replacements run out, each remaining search token is replaced with "".
                // includeEmptyFields is forced on so that the empty value is not skipped.
                t = "";
                includeEmptyFields = true;
            }

            if (!includeEmptyFields && "".equals(t)) { // we don't take empty values for replace, and the empty token, so

                // skip
                j++;
                continue;
            }

            i++;
            j++;

            if (casesensitive) {
                // Replacements are applied one after another to the growing result, so later pairs
                // see earlier output. For example, searches "a,b" with replacements "b,c" turn "a"
                // into "c".
                s = Replace(s, r, t, "ALL");
            }
            else {
                s = ReplaceNoCase(s, r, t, "ALL");
            }
        }
        return s;
    }
    
/**
* Wraps long strings.
* @param str the string to be wrapped.
* @param limit the maximum number of characters in a line
* @param strip whether the embedded EOLs should be removed before wrapping
*/
    public static String Wrap(String str, int limit, boolean strip) {
        int start, end, length;
        StringBuilder sb;
        boolean backtrack;

        // A string exactly limit characters long still goes through the loop and gains a trailing
        // EOL.
        if ((str ==null) || (str.length() < limit) || (limit <= 0)) return str; // Return if str is too short to wrap
        length = str.length(); // Identify old length
        sb = new StringBuilder(length+(((length/limit)+10)*EOL.length())); // Create a new StringBuilder that will
        // hold the wrapped string

        if (strip) { // Strip out any existing EOL if required
            str = str.replace('\r', ' ');
            str = str.replace('\n', ' ');
        }

        // Begin wrapping loop
        start = 0;
        backtrack = false;
        while (start < str.length()) {

            // Find an appropriate line length
            end = start + limit;
            if (end > str.length()) end = str.length();
            while ((end > 0) && (end < str.length()) && !Character.isWhitespace(str.charAt(end))) end--;
            backtrack = false; // No need to backtrack by default
            // No whitespace was found in this line, so the line is cut hard at limit. The next
            // line starts exactly at the cut, so no character is dropped.
            if (end <= start) { // Unable to find a terminating whitespace
                end = start + limit;
                backtrack = true; // We will be backtracking when moving to the next line
            }

            sb.append(str.substring(start, end).trim()); // Extract the desired substring, trim and append
            sb.append(EOL); // Append the EOL separator

            if (backtrack) {
                start = end; // Backtrack to the end point
            }

            else {
                // Breaking on whitespace skips that character. For example, "aaa bbb" with limit 5
                // gives "aaa" EOL "bbb" EOL. Every line, including the last, ends with EOL.
                start = end + 1; // Skip the whitespace before the next wrap point
            }
        }

        return sb.toString();
    }  

/**
* Returns the initial segment/span not containing any of the characters in the string passed.
*/
    public static String SpanExcluding(String str, String set) {
        StringTokenizer t = new StringTokenizer(str,set);
        if (t.hasMoreTokens()) {
            String token = t.nextToken();
            // StringTokenizer skips leading delimiter characters. A first token that does not
            // begin at 0 therefore means str starts with a character from set, and the result is
            // "". An empty set yields the whole string.
            int idx = str.indexOf(token);
            if (idx != 0) return "";
            return token;
        }
        else return "";
    }

/**
* Returns the initial segment/span made up of characters of the set passed
*/
    public static String SpanIncluding(String str, String set) {
        int i, len = str.length();
        for (i = 0; i < len; i++) {
            if (set.indexOf(str.charAt(i)) == -1) break;
        }
        if (i == len) return str;
        if (i > 0) return str.substring(0,i);
        return "";
    }

	/**
	 * Without returnsub, the no-match value is the number 0 for both scopes, not an Array. With
	 * returnsub it is a Struct whose MATCH is [""] and whose POS and LEN are [0]. LEN gets a clone
	 * so that the two arrays are separate objects. For ALL, that Struct is wrapped in a
	 * one-element Array.
	 */
	private static Object reFindNoMatchResult(boolean returnsub, String scope) {
		if (!returnsub)
			return 0;
		Struct subexp = new Struct();
		Array match = new Array();
		match.addElement("");
		subexp.put("MATCH", match);
		Array a = new Array();
		a.addElement(0);
		subexp.put("POS", a);
		subexp.put("LEN", a.clone());
		if (scope.equalsIgnoreCase("ONE"))
			return subexp;
		Array returnVal = new Array(1);
		returnVal.add(subexp);
		return returnVal;
	}
/**
 * Searches the input string for substrings matching regexpr, starting at
 * 'start'. If scope is 'ONE', the 1-based position of the first match is
 * returned, or with returnsub a Struct holding the MATCH, POS and LEN of the
 * match and its subexpressions. If scope is 'ALL', an Array of those values
 * is returned. When nothing matches, the no-match result is returned.
 */
	private static Object _REFind(String regexpr, String str, int start, boolean returnsub, String scope,
	                              boolean casesensitive) {
		// Built once up front. It is the value returned when the gate refuses the input, and it is
		// also handed to the bounded runner as its fallback.
		Object noMatch = reFindNoMatchResult(returnsub, scope);
		if (!SafeRegex.regexGate(regexpr, str))
			return noMatch;
		com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, casesensitive);
		// No re2j pattern is available, so this falls back to the Java engine. It skips a second
		// gate check, because the gate has already passed.
		if (pattern == null)
			return _REFindJavaAfterGate(regexpr, str, start, returnsub, scope, casesensitive, noMatch);
		return SafeRegex.runRegexBounded(str, noMatch, subject ->
		        _REFindRe2Match(pattern, subject, start, returnsub, scope, casesensitive, noMatch));
	}

	private static Object _REFindRe2Match(com.google.re2j.Pattern pattern, CharSequence subject, int start,
	                                      boolean returnsub, String scope, boolean casesensitive, Object noMatch) {
		// A start below 1 is treated as 1. A start past the end of the text returns noMatch.
		// Returned positions are 1-based.
		if (start < 1) start = 1;
		Matcher matcher = pattern.matcher(subject);
		int stringLen = subject.length();
		Array returnVal = new Array(1);
		if (start > stringLen || !matcher.find(start - 1)) return noMatch;

		// scope is checked only after a match is found. With no match, an invalid scope returns
		// noMatch rather than raising an error.
		if (scope.equalsIgnoreCase("ONE")) {
			if (returnsub) return parseREFindResultRe2(matcher, true);
			return new Integer(matcher.start(0) + 1);
		} else if (scope.equalsIgnoreCase("ALL")) {
			if (returnsub) {
				returnVal.add(parseREFindResultRe2(matcher, true));
				while (matcher.find()) {
					returnVal.add(parseREFindResultRe2(matcher, true));
				}
			} else {
				returnVal.add(new Integer(matcher.start(0) + 1));
				while (matcher.find()) {
					returnVal.add(new Integer(matcher.start(0) + 1));
				}
			}
			return returnVal;
		} else {
			if (casesensitive)
				throw new InvalidFunctionArgValueException("scope", "REFind", scope, "ONE, ALL");
			else
				throw new InvalidFunctionArgValueException("scope", "REFindNoCase", scope, "ONE, ALL");
		}
	}

	private static Object _REFindJava(String regexpr, String str, int start, boolean returnsub, String scope,
	                                  boolean casesensitive) {
		Object noMatch = reFindNoMatchResult(returnsub, scope);
		if (!SafeRegex.regexGate(regexpr, str))
			return noMatch;
		return _REFindJavaAfterGate(regexpr, str, start, returnsub, scope, casesensitive, noMatch);
	}

	private static Object _REFindJavaAfterGate(String regexpr, String str, int start, boolean returnsub, String scope,
	                                           boolean casesensitive, Object noMatch) {
		Pattern pattern = getPatternJava(regexpr, casesensitive);
		return SafeRegex.runJavaRegexBounded(str, noMatch, subject ->
		        _REFindJavaMatch(pattern, str, subject, start, returnsub, scope, casesensitive, noMatch));
	}

	private static Object _REFindJavaMatch(Pattern pattern, String str, CharSequence subject, int start,
	                                       boolean returnsub, String scope, boolean casesensitive, Object noMatch) {
		if (start < 1) start = 1;
		java.util.regex.Matcher matcher = pattern.matcher(subject);
		// The region bound is taken from str, while the matcher runs over subject.
		int stringLen = str.length();
		if (start <= stringLen)
			// start - 1: regionStart is 0-based, so to emulate a 1 based start position
			// start - 1 performs the correct parsing
			matcher = matcher.region(start - 1 >= 0 ? start - 1 : 1, stringLen);

		Array returnVal = new Array(1);
		if (start > stringLen || !matcher.find()) return noMatch;

		if (scope.equalsIgnoreCase("ONE")) {
			//one match exists
			//check if return type is struct
			if (returnsub) {
				return parseREFindResultJava(matcher, returnsub);
			} else {
				return new Integer(matcher.start(0) + 1);
			}
		} else if (scope.equalsIgnoreCase("ALL")) {
			if (returnsub) {
				returnVal.add(parseREFindResultJava(matcher, returnsub));

				while (matcher.find()) {
					returnVal.add(parseREFindResultJava(matcher, returnsub));
				}
			} else {
				returnVal.add(new Integer(matcher.start(0) + 1));

				while (matcher.find()) {
					returnVal.add(new Integer(matcher.start(0) + 1));
				}
			}
			return returnVal;
		} else {
			if (casesensitive)
				throw new InvalidFunctionArgValueException("scope",
						"REFind", scope, "ONE, ALL");
			else
				throw new InvalidFunctionArgValueException("scope",
						"REFindNoCase", scope, "ONE, ALL");
		}
	}
    
    public static Object REFind(String regexpr, String str, int start, boolean returnsub, String scope, boolean casesensitive) {
        // The engine is chosen again on every call from the runtime service setting.
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();
        if(!useJavaRegexEngine) {
            return _REFind(regexpr, str, start, returnsub, scope, casesensitive);
        } else {
            return _REFindJava(regexpr, str, start, returnsub, scope, casesensitive);
        }
    }

    /**
     * Parse a single match result, including all submatches into a Struct object.
     * @param result match result from applying the regular expression
     * @param returnsub true if submatches should be returned
     * @return Struct containing match and submatches; uses a 1-based index;
     *          if submatches are not needed, then returns an empty Struct
     */
    static Struct parseREFindResult(MatchResult result, boolean returnsub) {
        Struct subexp = new Struct();
        if (returnsub) {
            int groups = result.groups();
            List<String> match = new ArrayList<>(10);
            List<Integer> pos = new ArrayList<>(10);
            List<Integer> len = new ArrayList<>(10);
            // groups() here already counts group 0, so the loop uses < rather than <=.
            for (int i = 0; i < groups; i++) {
                int beginOffset = result.beginOffset(i);
                match.add(result.group(i));
                pos.add(beginOffset + 1);
                len.add(result.endOffset(i) - beginOffset);
            }
            subexp.put("MATCH", match);
            subexp.put("POS", pos);
            subexp.put("LEN", len);
        }
        return subexp;
    }

    private static Struct parseREFindResultJava(java.util.regex.Matcher matcher, boolean returnsub) {
        Struct subexp = new Struct();
        if (returnsub) {
            int groups = matcher.groupCount();			
            List<String> match = new ArrayList<String>(10);
            List<Integer> pos = new ArrayList<Integer>(10);
            List<Integer> len = new ArrayList<Integer>(10);
            int beginOffset = 0;
            // groupCount() excludes group 0, hence the <=. An unmatched group has start and end of
            // -1, so it yields MATCH null, POS 0 and LEN 0.
            for (int i = 0; i <= groups; i++) {
                beginOffset = matcher.start(i);
                pos.add(beginOffset + 1);
                match.add(matcher.group(i));
                len.add(matcher.end(i) - beginOffset);
            }
            subexp.put("MATCH", match);
            subexp.put("POS", pos);
            subexp.put("LEN", len);
        }
        return subexp;
    }

    private static Struct parseREFindResultRe2(Matcher matcher, boolean returnsub) {
        Struct subexp = new Struct();
        if (returnsub) {
            int groups = matcher.groupCount();
            List<String> match = new ArrayList<>(10);
            List<Integer> pos = new ArrayList<>(10);
            List<Integer> len = new ArrayList<>(10);
            for (int i = 0; i <= groups; i++) {
                int beginOffset = matcher.start(i);
                pos.add(beginOffset + 1);
                match.add(matcher.group(i));
                len.add(matcher.end(i) - beginOffset);
            }
            subexp.put("MATCH", match);
            subexp.put("POS", pos);
            subexp.put("LEN", len);
        }
        return subexp;
    }

/**
* Searches for a chunk of the input string that matches the specified
* regular expression and replaces that chunk in the input string by the
* replace string. If scope is 'ONE', the first match is replaced and the
* original string with the replaced chunk is returned. If scope is
* 'ALL', then all the matches are replaced and the original string with all
* replaced chunks is returned. If casesensitive is false, the search is case-insensitive.
*/
    private static String _REReplace(String str, String regexpr, Object strOrCallBackFunc, String scope, boolean casesensitive) {
        if (regexpr.length() == 0)
            throw new InvalidFunctionArgValueEmptyException("2", "REReplace");
        if (!SafeRegex.regexGate(regexpr, str))
            return str;
		com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, casesensitive);
		if (pattern == null)
			return _REReplaceJavaAfterGate(str, regexpr, strOrCallBackFunc, scope, casesensitive);
		return SafeRegex.runRegexBounded(str, str, subject ->
		        _REReplaceRe2Match(str, subject, pattern, strOrCallBackFunc, scope));
    }

	private static String _REReplaceRe2Match(String str, CharSequence subject, com.google.re2j.Pattern pattern,
	                                         Object strOrCallBackFunc, String scope) {
		boolean replaceAll = scope.equalsIgnoreCase("ALL");
		// Here scope is validated before any matching, so an invalid scope fails even when nothing
		// would match.
		if (!replaceAll && !scope.equalsIgnoreCase("ONE"))
			throw new InvalidFunctionArgValueException("scope", "REReplace", scope, "ONE, ALL");

		boolean callbackDefined = strOrCallBackFunc instanceof UDFMethod;
		// A string replacement is written in backslash-backreference style and is rewritten for
		// appendReplacement. A callback result is passed through quoteReplacement, so its '$' and
		// '\' are inserted literally.
		String replacement = callbackDefined ? null : normalizeOroReplacement(Cast._String(strOrCallBackFunc));

		StringBuffer result = new StringBuffer();
		Matcher matcher = pattern.matcher(subject);
		int count = 1;
		while (matcher.find()) {
			String currentReplacement = replacement;
			if (callbackDefined) {
				Struct match = parseREFindResultRe2(matcher, true);
				// Adds the whole matched text under "matches". Offsets from matcher are applied to
				// str, so subject must hold the same characters as str.
				match.put("matches", str.substring(matcher.start(), matcher.end()));
				currentReplacement = invokeCallback_replace((UDFMethod) strOrCallBackFunc,
						new Object[]{match, matcher.start(), str, count++});
				currentReplacement = Matcher.quoteReplacement(currentReplacement);
			}
			matcher.appendReplacement(result, currentReplacement);
			if (!replaceAll) break; // replace first match only
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The order matters. Step one leaves a backslash that is followed by digits untouched, so "\1"
	 * survives it and step two turns it into "$1". Run the other way round, the '$' made by step
	 * two would then be escaped by step one.
	 */
	private static String normalizeOroReplacement(String replacement) {
		replacement = Util.substitute(new Perl5Matcher(), escPattern,
				new Perl5Substitution(escSubstitution, Perl5Substitution.INTERPOLATE_ALL),
				replacement,
				Util.SUBSTITUTE_ALL);
		return Util.substitute(new Perl5Matcher(), backrefPattern,
				new Perl5Substitution(backrefSubstitution, Perl5Substitution.INTERPOLATE_ALL),
				replacement,
				Util.SUBSTITUTE_ALL);
	}
/**
* Searches for a chunk of the input string that matches the specified
* regular expression and replaces that chunk in the input string by the
* replace string. If scope is 'ONE', the first match is replaced and the
* original string with the replaced chunk is returned. If scope is
* 'ALL', then all the matches are replaced and the original string with all
* replaced chunks is returned. If casesensitive is false, the search is case-insensitive.
*/
    private static String _REReplaceJava(String str, String regexpr, Object strOrCallBackFunc, String scope, boolean casesensitive) {
        if (regexpr.length() == 0)
            throw new InvalidFunctionArgValueEmptyException("2", "REReplace");
        if (!SafeRegex.regexGate(regexpr, str))
            return str;
        return _REReplaceJavaAfterGate(str, regexpr, strOrCallBackFunc, scope, casesensitive);
    }

	private static String _REReplaceJavaAfterGate(String str, String regexpr, Object strOrCallBackFunc, String scope, boolean casesensitive) {
		Pattern pattern = getPatternJava(regexpr, casesensitive);
		return SafeRegex.runJavaRegexBounded(str, str, subject ->
		        _REReplaceJavaMatch(pattern, str, subject, strOrCallBackFunc, scope));
	}

	private static String _REReplaceJavaMatch(Pattern pattern, String str, CharSequence subject,
	                                          Object strOrCallBackFunc, String scope) {
		boolean isCallBackFuncDefined = false;
		String replace = null;
		if (strOrCallBackFunc instanceof UDFMethod)
			isCallBackFuncDefined = true;
		else
			replace = Cast._String(strOrCallBackFunc);

		StringBuffer sb = new StringBuffer();
		java.util.regex.Matcher matcher = pattern.matcher(subject);
		int count = 1;
		while (matcher.find()) {
			// scope is checked only inside the loop. An invalid scope raises an error only when at
			// least one match exists; with no match, the input is returned unchanged.
			if (scope.equalsIgnoreCase("ONE")) {
				if (isCallBackFuncDefined) {
					Struct match = parseREFindResultJava(matcher, true);
					match.put("matches", str.substring(matcher.start(), matcher.end()));
					replace = invokeCallback_replace((UDFMethod) strOrCallBackFunc, new Object[]{match, matcher.start(), str, count});
				}
				// The replacement goes to appendReplacement as given, so '$' and '\' keep their
				// Java replacement meaning. This includes text returned by a callback.
				matcher.appendReplacement(sb, replace);
				break;
			} else if (scope.equalsIgnoreCase("ALL")) {
				if (isCallBackFuncDefined) {
					Struct match = parseREFindResultJava(matcher, true);
					match.put("matches", str.substring(matcher.start(), matcher.end()));
					replace = invokeCallback_replace((UDFMethod) strOrCallBackFunc, new Object[]{match, matcher.start(), str, count++});
				}
				matcher.appendReplacement(sb, replace);
			} else {
				throw new InvalidFunctionArgValueException("scope", "REReplace",
						scope, "ONE, ALL");
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Java Predicate callbacks need no page context. A UDF receives (char, 1-based index, whole
	 * string); other callbacks receive only the char.
	 */
	public static String Filter(String string, Object callback) {
		if (callback instanceof Predicate) {
			Predicate predicate = (Predicate) callback;
			StringBuilder result = new StringBuilder(string.length());
			for (int i = 0; i < string.length(); i++) {
				Character ch = string.charAt(i);
				if (predicate.test(ch)) result.append(ch);
			}
			return result.toString();
		}
		boolean isUDF = callback instanceof UDFMethod;
		FusionContext fusionContext = FusionContext.getCurrent();
		CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
		String callbackName = Utils.getCallbackName(callback, isUDF);

		StringBuilder result = new StringBuilder(string.length());
		// One args array is reused for every character, and only its first two slots change.
		Object[] args = isUDF ? new Object[] { null, null, string } : new Object[] { null };
		for (int i = 0; i < string.length(); i++) {
			try {
				args[0] = string.charAt(i);
				if (isUDF) args[1] = Integer.valueOf(i + 1);
				Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);
				if (retVal == null) throw new ListFunc.InvalidReturnTypeForListFilterException();
				if (Cast._boolean(retVal)) result.append(args[0]);
			} catch (Cast.BooleanConversionException ex) {
				throw new ListFunc.InvalidReturnTypeForListFilterException();
			} catch (Cast.BooleanStringConversionException ex) {
				throw new ListFunc.InvalidReturnTypeForListFilterException();
			} catch (Throwable throwable) {
				throw new RuntimeWrapper(throwable);
			}
		}
		return result.toString();
	}
	public static void StringEach(String string, Object callback) {
		if (callback  instanceof  Consumer) {
			// chars() yields UTF-16 code units, so a surrogate pair is visited as two separate
			// chars.
			string.chars().mapToObj(c -> (char) c).forEach((Consumer)callback);
		} else {
			boolean isUDF = callback instanceof UDFMethod;
			FusionContext fusionContext = FusionContext.getCurrent();
			CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

			for(int i = 0;i< string.length();) {
				Object[] args = getArgsForStringOperations(string, isUDF, i);
				try {
					CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
					i++;
				} catch (Throwable throwable) {
					throw new RuntimeWrapper(throwable);
				}
			}
		}
	}
	public static String StringMap(String string, Object callback) {
		if (callback instanceof java.util.function.Function) {
			StringBuilder mapped = new StringBuilder();
			string.chars().mapToObj(c -> (char) c).map((Function)callback).forEach(mapped::append);
			return mapped.toString();
		} else {
			boolean isUDF = callback instanceof UDFMethod;
			FusionContext fusionContext = FusionContext.getCurrent();
			StringBuilder result = new StringBuilder();
			CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
			for(int i=0;i< string.length();){
				try{
					Object[] args = getArgsForStringOperations(string,isUDF,i);
					Object retVal = CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
					// Each callback result is converted with Cast._String before it is appended.
					result.append(Cast._String(retVal));
					i++;
				}catch (Throwable throwable){
					throw new RuntimeWrapper(throwable);
				}
			}
			return result.toString();
		}
	}
	public static Object StringReduce(String string, Object callback, Object initialValue, boolean reverseOrder) {
		if(callback instanceof BinaryOperator) {
			if (reverseOrder) {
				string = new StringBuilder(string).reverse().toString();
			}
			// initialValue must be a Character on this path. StringBuilder.reverse keeps surrogate
			// pairs in their original order.
			return string.chars().mapToObj(c -> (char)c).reduce((Character) initialValue, (BinaryOperator)callback);
		} else {
			boolean isUDF = callback instanceof UDFMethod;
			FusionContext fusionContext = FusionContext.getCurrent();
			CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
			Object result = initialValue;
			// For reverse iteration, start at the last character (length - 1)
			int begin = reverseOrder ? string.length() - 1 : 0;
			int end = reverseOrder ? -1 : string.length();
			int increment = reverseOrder ? -1 : 1;

			for (int i = begin; i != end;) {
				Object item = string.charAt(i);
				try {
					 Object[] args = isUDF ? new Object[] {result, item, i + 1, string} : new Object[] {result, item};
					result = CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
					i = i + increment;
				} catch (Throwable throwable) {
					throw new RuntimeWrapper(throwable);
				}
			}
			return result;
		}
	}

	public static boolean some(String string, Object callback) {
		if(callback instanceof Predicate) {
			return string.chars().mapToObj(c ->(char)c).anyMatch((Predicate)callback);
		} else {
			boolean isUDF = callback instanceof UDFMethod;
			FusionContext fusionContext = FusionContext.getCurrent();
			CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

			for (int i = 0; i < string.length();i++) {
				try {
					Object[] args = getArgsForStringOperations(string, isUDF, i);
					Object retVal = CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
					if (Cast._boolean(retVal)) return true;
				} catch (Throwable throwable) {
					// NeoException passes through as is, and any other throwable is wrapped. An
					// empty string gives false.
					if (throwable instanceof NeoException) {
						throw (NeoException)throwable;
					}
					throw new RuntimeWrapper(throwable);
				}
			}
			return false;
		}
	}

	public static boolean every(String string, Object callback) {
		if(callback instanceof Predicate) {
			return string.chars().mapToObj(c ->(char)c).allMatch((Predicate)callback);
		} else {
			boolean isUDF = callback instanceof UDFMethod;
			FusionContext fusionContext = FusionContext.getCurrent();
			CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

			for (int i = 0; i < string.length();i++) {
				try {
					Object[] args = getArgsForStringOperations(string, isUDF, i);
					Object retVal = CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
					if (!Cast._boolean(retVal)) return false;
				} catch (Throwable throwable) {
					// NeoException passes through as is, and any other throwable is wrapped. An
					// empty string gives true.
					if (throwable instanceof NeoException) {
						throw (NeoException)throwable;
					}
					throw new RuntimeWrapper(throwable);
				}
			}
			return true;
		}
	}
    public static String REReplace(String str, String regexpr, Object strOrCallBackFunc, String scope, boolean casesensitive) {
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();
        if(useJavaRegexEngine) {
            return _REReplaceJava(str, regexpr, strOrCallBackFunc, scope, casesensitive);
        } else  {
            return _REReplace(str, regexpr, strOrCallBackFunc, scope, casesensitive);
        }
    }

    private static final Pattern ESCAPE_REGEX_PATTERN = Pattern
            .compile("([\\|\\$\\^\\+\\?\\{\\}\\*\\.\\[\\]\\(\\)\\\\\\&\\-])");

    public static String REEscape(String regexpr) {
        // Inserts a backslash before each listed metacharacter. For example, "a.b" becomes "a\.b".
        return ESCAPE_REGEX_PATTERN.matcher(regexpr).replaceAll("\\\\$1");
    }

    /** returns true if the string only contains ASCII characters */
    public static boolean isAllASCII(final CharSequence dest) {
        // Any char above 0x7F counts as non-ASCII.
        final int length = dest.length();
        for (int i = 0; i < length; i++) {
            // test for a non-ascii character
            if ((dest.charAt(i) > 0x007f)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Finds all the substrings of the input string that match the
     * given regular expression and returns them as an Array.
     */ 

	private static Array _REMatch2(String strinput, String regexpr, boolean casesensitive) {
		// A refused input gives an empty Array.
		if (!SafeRegex.regexGate(regexpr, strinput))
			return new Array(1);
		com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, casesensitive);
		if (pattern == null)
			return _REMatch2JavaAfterGate(strinput, regexpr, casesensitive);
		return SafeRegex.runRegexBounded(strinput, new Array(1), subject -> {
			Array result = new Array(1);
			Matcher matcher = pattern.matcher(subject);
			while (matcher.find()) {
				result.add(matcher.group(0));
			}
			return result;
		});
	}

	private static Array _REMatch2Java(String strinput, String regexpr, boolean casesensitive) {
		if (!SafeRegex.regexGate(regexpr, strinput))
			return new Array(1);
		return _REMatch2JavaAfterGate(strinput, regexpr, casesensitive);
	}

	private static Array _REMatch2JavaAfterGate(String strinput, String regexpr, boolean casesensitive) {
		Pattern pattern = getPatternJava(regexpr, casesensitive);
		return SafeRegex.runJavaRegexBounded(strinput, new Array(1), subject -> {
			Array retval = new Array(1);
			java.util.regex.Matcher matcher = pattern.matcher(subject);
			while (matcher.find()) {
				retval.add(matcher.group(0));
			}
			return retval;
		});
	}

    public static Array REMatch2(String strinput, String regexpr, boolean casesensitive) {
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();
        if(useJavaRegexEngine) {
            return _REMatch2Java(strinput, regexpr, casesensitive);
        } else {
            return _REMatch2(strinput, regexpr, casesensitive);
        }
    }
    
    /**
     * This function returns true if the input string matches the
     * Regular Expression 'regexpr' specified. Uses case-sensitive matching.
     * Throws exception if regular expression is not valid.
     */
	private static boolean _REMatch(String input, String regexpr) {
		if (!SafeRegex.regexGate(regexpr, input))
			return false;
		com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, true);
		if (pattern == null) {
			Pattern javaPattern = getPatternJava(regexpr);
			// matches() succeeds only when the entire input matches the pattern.
			return SafeRegex.runJavaRegexBounded(input, false,
					subject -> javaPattern.matcher(subject).matches());
		}
		// matches() succeeds only when the entire input matches the pattern.
		return SafeRegex.runRegexBounded(input, false,
				subject -> pattern.matcher(subject).matches());
	}

	private static boolean _REMatchJava(String input, String regexpr) {
		if (!SafeRegex.regexGate(regexpr, input))
			return false;
		Pattern pattern = getPatternJava(regexpr);
		// matches() succeeds only when the entire input matches the pattern.
		return SafeRegex.runJavaRegexBounded(input, false,
				subject -> pattern.matcher(subject).matches());
	}

    public static boolean REMatch(String input, String regexpr) {
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();
        if(useJavaRegexEngine) {
            return _REMatchJava(input, regexpr);
        }  else {
            return _REMatch(input, regexpr);
        }
    }

    public static org.apache.oro.text.regex.Pattern getPattern(String strPattern) {
        return (org.apache.oro.text.regex.Pattern) patternsOroDefault.get(strPattern);
    }

    public static org.apache.oro.text.regex.Pattern getPattern(String strPattern, boolean casesensitive) {
        return (org.apache.oro.text.regex.Pattern) patternsOroCased.get(new CasedPatternKey(strPattern, casesensitive));
    }

    public static java.util.regex.Pattern getPatternJava(String strPattern){
        return (java.util.regex.Pattern) patternsJavaDefault.get(strPattern);
    }

    public static java.util.regex.Pattern getPatternJava(String strPattern, boolean casesensitive){
        return (java.util.regex.Pattern) patternsJavaCased.get(new CasedPatternKey(strPattern, casesensitive));
    }

    /**
     * Return the leftmost Integer characters in the input string
     * If count is 0 an error is reported; a negative count drops
     * that many characters from the end
     */
    public static String Left(String str, int count) {
        int len = str.length();
        if(count == 0) {
            throw new InvalidFunctionArgException(RB.getString(CFPage.class, "CFPage.func.Left"), 2, count, RB.getString(CFPage.class, "CFPage.NonZeroInteger"));
        }
        if(count > Integer.MAX_VALUE) {
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Left"), 2, count, RB.getString(CFPage.class, "CFPage.op.LT"), Integer.MAX_VALUE);
        }
        // Rejects Integer.MIN_VALUE because Math.abs(Integer.MIN_VALUE) is still negative, and the
        // substring arithmetic below would fail with it.
        if(count <= Integer.MIN_VALUE) {
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Left"), 2, count, RB.getString(CFPage.class, "CFPage.op.GT"), Integer.MIN_VALUE);
        }        
        // A negative count drops |count| characters from the end. For example, Left("abcdef", -2)
        // gives "abcd". If |count| is at least the length, the whole string is returned.
        if (count < 0) {
            int modCount = Math.abs(count);
            return str.substring( 0, ((len > modCount) ? (len-modCount) : len ) );
        }
        return str.substring( 0, ((count < len) ? count : len) );
    }

    /**
     * Return the rightmost Integer characters in the input string
     * If count is 0 an error is reported; a negative count drops
     * that many characters from the start
     */
    public static String Right(String str, int count) {
        int len = str.length();
        if(count == 0) {
            throw new InvalidFunctionArgException("Right", 2, count, RB.getString(CFPage.class, "CFPage.NonZeroInteger"));
        }
        if(count > Integer.MAX_VALUE) {
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Right"), 2, count, RB.getString(CFPage.class, "CFPage.op.LT"), Integer.MAX_VALUE);
        }
        // Rejects Integer.MIN_VALUE because Math.abs cannot make it positive.
        if(count <= Integer.MIN_VALUE) {
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Right"), 2, count, RB.getString(CFPage.class, "CFPage.op.GT"), Integer.MIN_VALUE);
        }        
        // A negative count drops |count| characters from the start. For example, Right("abcdef",
        // -2) gives "cdef". If |count| is at least the length, the whole string is returned.
        if (count <0) {
            int modCount = Math.abs(count);
            return str.substring( ((len > modCount) ? ( modCount ) : 0) );
        }
        return str.substring( ((len > count) ? (len-count) : 0) );
    }

    /**
     * Return the middle substring in the input string starting from
     * <b>s</b> with length <b>c</b>
     *
     */
    public static String Mid(String str, int s, int c) {
        int len = str.length();

        // For example, Mid("abcdef", 2, 3) gives "bcd". A count of 0 or a start past the end gives
        // "".
        if (s <= 0) throw new InvalidFunctionArgException("Mid", 2, s, RB.getString(CFPage.class, "CFPage.NonNegInteger"));

        if (c < 0) throw new InvalidFunctionArgException("Mid", 3, c, RB.getString(CFPage.class, "CFPage.NonNegInteger"));

        // Convert start from 1's based to 0's based.
        --s;

        if (s >= len)      return "";
        if (c <= 0 ) return "";
        if ((s+c) > len) return(str.substring(s));
        return(str.substring(s,s+c));
    }

    /**
	 * This method returns the arguments based on whether isUDF is true or false.
	 * Used mainly for StringMap and StringEach, which accepts both a String and UDF as input.
	 *
     *  @param string accept a String as input.
     *  @param isUDFMethod accept a boolean as input.
	 *  @param index accept the index of character in String as input.
     *  @return Object[] based on isUDFMethod true or false.
     */
	private static Object[] getArgsForStringOperations(String string, boolean isUDFMethod, int index) {
		Object value = string.charAt(index);
		Object[] params;
		if (isUDFMethod) {
			params = new Object[3];
			params[1] = index + 1;
			params[2] = string;
		} else {
			params = new Object[1];
		}
		params[0] = value;
		return params;
	}
    static public class InsertParamsException extends ExpressionException {
        public String inp_str; public int start, length;
        public InsertParamsException(String str, int i) {
            inp_str = str; start = i; length = inp_str.length();
        }
    }
    static public class InsertParamsNegativeIndexException extends ExpressionException {
    }
    static public class RemoveCharsParamsException extends ExpressionException {
        public String inp_str; public int start, length;
        public RemoveCharsParamsException(String str, int i) {
            inp_str = str; start = i; length = inp_str.length();
        }
    }
    static public class MalformedRegularExpressionException extends ExpressionException {
        public String e_regex;
        public String e_rootcause;
        
        public MalformedRegularExpressionException(String m, String r) {
            e_regex = r;
            e_rootcause = m;
        }
    }
}
