/*
 * Exercises the string built-ins of StringFunc through direct static calls, checking both return
 * values and the exact exception types and messages. The regular-expression checks run once per
 * engine by flipping a flag on the runtime service. After every test, the reset hook turns that
 * flag off and clears the bound request context, because both are global and would otherwise leak
 * into later tests. Callback checks build page functions with udf around lambdas, and first bind a
 * request context through bindPage.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class StringFuncTest {
    /**
     * The Wrap check below expects this separator after every wrapped line, including the last
     * one.
     */
    private static final String EOL = System.lineSeparator();

    /** A page function as the page compiler would write it. */
    static UDFMethod udf(String name, Function<Object[], Object> body) {
        // The page argument is ignored and the raw argument array goes to the lambda, so tests
        // read callback arguments by position, such as a[0] for the current character.
        return new UDFMethod() {
            public String getName() { return name; }
            public Object runFunction(CFPage page, Object[] args) { return body.apply(args); }
        };
    }

    /** Binds a request context whose page is a compiled page, as the page servlet does. */
    static void bindPage() {
        NeoPageContext pc = new NeoPageContext();
        pc.initialize(new CFPage() { }, null, null, null, false, 0, false);
        FusionContext fc = new FusionContext();
        fc.pageContext = pc;
        // The context holding the compiled page becomes the current one, and reset clears it again
        // by passing null.
        FusionContext.setCurrent(fc);
    }

    private static void useJavaEngine(boolean on) {
        ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).setJavaRegexEngineEnabled(on);
    }

    /**
     * Runs after every test, failing ones included, so each test starts with no bound context and
     * with the default engine (the one the flag selects when off).
     */
    @AfterEach
    void reset() {
        FusionContext.setCurrent(null);
        useJavaEngine(false);
    }

    @Test
    void literalFunctions() {
        // A negative count counts from the other end: Left("abcdef", -2) drops the last two
        // characters, giving "abcd", and Right with -2 drops the first two, giving "cdef".
        assertEquals("abc", StringFunc.Left("abcdef", 3));
        assertEquals("abcd", StringFunc.Left("abcdef", -2));
        assertEquals("cdef", StringFunc.Right("abcdef", -2));
        // Positions are 1-based: start 2 with count 3 takes b, c and d.
        assertEquals("bcd", StringFunc.Mid("abcdef", 2, 3));
        assertEquals("aXbc", StringFunc.Insert("X", "abc", 1));
        // Starting at position 2, three characters (b, c, d) are removed, leaving "aef".
        assertEquals("aef", StringFunc.RemoveChars("abcdef", 2, 3));
        assertEquals("ababab", StringFunc.RepeatString("ab", 3));
        // Only the leading tab, CR, LF and space go; the inner space and the trailing non-breaking
        // space are kept.
        assertEquals("x \u00a0", StringFunc.LTrim("\t\r\n x \u00a0"));
        assertEquals("ab   ", StringFunc.Ljustify("ab", 5));
        assertEquals("   ab", StringFunc.Rjustify("ab", 5));
        // Three padding spaces do not split evenly, so one goes on the left and two on the right.
        assertEquals(" ab  ", StringFunc.Cjustify("ab", 5));
        // Starting the search at 3 skips the b at position 2 and finds the one at 4.
        assertEquals(4, StringFunc.Find("b", "abcb", 3));
        assertEquals(2, StringFunc.FindNoCase("B", "abc", 1));
        assertEquals(-1, StringFunc.compare("abc", "abd", false));
        assertEquals(0, StringFunc.compare("ABC", "abc", true));
        assertEquals("a+b-c", StringFunc.Replace("a-b-c", "-", "+", "one"));
        // Pairs are applied in turn to the text replaced so far: "a" becomes "b", and then "b"
        // becomes "c".
        assertEquals("c", StringFunc.ReplaceList("a", "a,b", "b,c", ",", ",", false, true));
        assertEquals("aaa" + EOL + "bbb" + EOL, StringFunc.Wrap("aaa bbb", 5, false));
    }

    @Test
    void replaceScopesAndCase() {
        assertEquals("x-x-x", StringFunc.Replace("a-a-a", "a", "x", "ALL"));
        // Matches do not overlap: the first "aa" is replaced and the lone "a" left over stays,
        // giving "ba".
        assertEquals("ba", StringFunc.Replace("aaa", "aa", "b", "all"));
        // Case-insensitive matching keeps the casing of the untouched text.
        assertEquals("Xb Xb", StringFunc.ReplaceNoCase("Ab ab", "A", "X", "ALL"));
        assertEquals("Ab ab", StringFunc.Replace("Ab ab", "B", "X", "ALL"));
        // The search starts at position 3, so the first "ab" is left alone and only "AB" at
        // position 4 is replaced.
        assertEquals("ab-X", StringFunc.ReplaceNoCase("ab-AB", "ab", "X", "ALL", 3));
        // Empty replacement fields are skipped unless asked for.
        assertEquals("YZ", StringFunc.ReplaceList("ab", "a,b", ",Y,Z", ",", ",", false, true));
        // Here the two lists have separate delimiters, and the empty first field is kept, so "a"
        // becomes "" and "b" becomes "Y".
        assertEquals("Y", StringFunc.ReplaceList("ab", "a;b", "|Y|Z", ";", "|", true, true));
    }

    @Test
    void invalidArgumentsRaiseReadableErrors() {
        InvalidFunctionArgException left = assertThrows(InvalidFunctionArgException.class, () -> StringFunc.Left("abc", 0));
        assertEquals("Parameter 2 of function Left, which is now 0, must be a non-zero integer.", left.getMessage());
        assertThrows(InvalidFunctionArgException.class, () -> StringFunc.Mid("abc", 0, 1));
        assertThrows(InvalidFunctionArgException.class, () -> StringFunc.RepeatString("abc", -1));
        assertTrue(assertThrows(StringFunc.InsertParamsException.class, () -> StringFunc.Insert("X", "abc", 4))
                .getMessage().contains("\"abc\" of length 3"));
        assertThrows(StringFunc.RemoveCharsParamsException.class, () -> StringFunc.RemoveChars("abc", 4, 1));
        // The start position is checked against the length of "abc" before any searching.
        assertEquals("The start position 9 is not within the string.",
                assertThrows(IllegalArgumentException.class, () -> StringFunc.Replace("abc", "a", "b", "ALL", 9)).getMessage());
    }

    @Test
    void regularExpressionsOnBothEngines() {
        // Every assertion runs first with the flag off (default engine) and then with the Java
        // engine.
        for (boolean java : new boolean[] { false, true }) {
            useJavaEngine(java);
            assertEquals(3, StringFunc.REFind("[0-9]+", "ab12c", 1, false, "ONE", true));
            // The last argument false makes matching ignore case, so (b) matches "B". The struct
            // keys are read in three different casings.
            Struct sub = (Struct) StringFunc.REFind("(b)(\\d)", "aB1", 1, true, "one", false);
            assertEquals(List.of("B1", "B", "1"), sub.get("match"));
            // The whole match comes first and then each group: "B1" at 2 with length 2, "B" at 2,
            // and "1" at 3, each of length 1.
            assertEquals(List.of(2, 2, 3), sub.get("POS"));
            assertEquals(List.of(2, 1, 1), sub.get("LEN"));
            assertEquals(List.of(1, 3), StringFunc.REFind("a", "aba", 1, false, "ALL", true));
            // With scope ALL, no match gives 0 rather than an empty list.
            assertEquals(0, StringFunc.REFind("z", "aba", 1, false, "ALL", true));
            assertEquals(List.of("12", "3"), StringFunc.REMatch2("a12b3", "[0-9]+", true));
            // REMatch needs the whole string to match, so "a12" fails even though it contains
            // digits.
            assertFalse(StringFunc.REMatch("a12", "[0-9]+"));
            assertTrue(StringFunc.REMatch("12", "[0-9]+"));
            assertEquals("x-b-x", StringFunc.REReplace("a-b-A", "a", "x", "ALL", false));
            assertEquals("a\\.b\\*", StringFunc.REEscape("a.b*"));
            assertThrows(InvalidFunctionArgValueException.class, () -> StringFunc.REFind("a", "a", 1, false, "SOME", true));
            assertThrows(InvalidFunctionArgValueEmptyException.class, () -> StringFunc.REReplace("a", "", "b", "ALL", true));
            StringFunc.MalformedRegularExpressionException bad = assertThrows(
                    StringFunc.MalformedRegularExpressionException.class, () -> StringFunc.REFind("(a", "a", 1, false, "ONE", true));
            // The exception keeps the pattern that failed to compile in e_regex.
            assertEquals("(a", bad.e_regex);
        }
    }

    @Test
    void engineSettingSwitchesReplacementSyntax() {
        // re2j takes back references written \1 and keeps $ literal; java.util.regex takes $1.
        assertEquals("a[b]c", StringFunc.REReplace("abc", "(b)", "[\\1]", "ONE", true));
        assertEquals("a[$1]c", StringFunc.REReplace("abc", "(b)", "[$1]", "ONE", true));
        // A pattern re2j cannot compile runs on java.util.regex.
        assertEquals("x-a", StringFunc.REReplace("aa-a", "(a)\\1", "x", "ALL", true));
        useJavaEngine(true);
        // On the Java engine, $1 is the back reference, giving the same result as \1 gave before.
        assertEquals("a[b]c", StringFunc.REReplace("abc", "(b)", "[$1]", "ONE", true));
    }

    @Test
    void perCharacterCallbacks() {
        // Binds the current page first, so the callbacks below run with a request context.
        bindPage();
        // Each character reaches the callback as a Character, which is why it is compared with 'b'
        // and not "b".
        assertEquals("ac", StringFunc.Filter("abc", udf("notB", a -> !a[0].equals('b'))));
        List<Object> seen = new ArrayList<>();
        // The arguments are the character, its 1-based index, and the whole string.
        StringFunc.StringEach("ab", udf("each", a -> seen.add(a[0] + ":" + a[1] + ":" + a[2])));
        assertEquals(List.of("a:1:ab", "b:2:ab"), seen);
        assertEquals("AB", StringFunc.StringMap("ab", udf("up", a -> a[0].toString().toUpperCase())));
        // Starting from an empty value and joining a[0] before a[1] produces the characters in
        // reverse, "cba".
        assertEquals("cba", StringFunc.StringReduce("abc", udf("cat", a -> a[0] + "" + a[1]), "", true));
        assertTrue(StringFunc.some("abc", udf("isC", a -> a[0].equals('c'))));
        // The "yes" and "no" replies are converted to booleans, and the "no" for 'b' makes the
        // result false.
        assertFalse(StringFunc.every("abc", udf("isA", a -> a[0].equals('a') ? "yes" : "no")));
        // a[3] holds 1 for the first match and 2 for the second, so each "-" becomes its count
        // followed by "-".
        assertEquals("a1-b2-", StringFunc.Replace("a-b-", "-", udf("n", a -> a[3] + "-"), "ALL", true));
        // The argument is a map, and its "matches" entry prints as the matched text; "a"
        // uppercased gives "<A>".
        assertEquals("<A>b<A>", StringFunc.REReplace("aba", "a",
                udf("tag", a -> "<" + ((Map) a[0]).get("matches").toString().toUpperCase() + ">"), "ALL", true));
    }

    @Test
    void callbackErrors() {
        bindPage();
        // A non-boolean reply from a Filter callback raises the list-filter exception type.
        assertThrows(ListFunc.InvalidReturnTypeForListFilterException.class,
                () -> StringFunc.Filter("ab", udf("bad", a -> "maybe")));
        assertThrows(Cast.BooleanStringConversionException.class, () -> StringFunc.every("ab", udf("bad", a -> "maybe")));
        // An exception thrown inside the callback comes back wrapped, with the original as its
        // cause.
        RuntimeException wrapped = assertThrows(RuntimeException.class,
                () -> StringFunc.StringMap("ab", udf("boom", a -> { throw new IllegalStateException("boom"); })));
        assertInstanceOf(IllegalStateException.class, wrapped.getCause());
        // A plain string passed where a function is expected is rejected by name.
        assertTrue(assertThrows(RuntimeException.class, () -> StringFunc.StringEach("a", "notAFunction"))
                .getMessage().contains("is not a function"));
    }
}
