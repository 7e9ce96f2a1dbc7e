package coldfusion.util;

import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;

import java.util.function.Function;

/**
 * Guards for regular expressions run on page input: size limits on pattern and input, a cache of
 * re2j patterns, and a time bound on each match.
 */
public final class SafeRegex {
    /**
     * The limits come from system properties read once at class load; changing the properties
     * later has no effect.
     */
    private static final int MAX_PATTERN_LENGTH = intSetting("coldfusion.saferegex.maxpatternlength", 10000);
    private static final int MAX_INPUT_LENGTH = intSetting("coldfusion.saferegex.maxinputlength", 50000000);
    private static final int TIMEOUT_MILLIS = intSetting("coldfusion.saferegex.timeout", 10000);
    /**
     * Cached in place of patterns re2j rejects, so those are not compiled again. A null would be
     * fetched again on every call.
     */
    private static final Object NOT_RE2 = new Object();

    private static final LruCache re2Patterns = new LruCache(intSetting("coldfusion.saferegex.re2cachesize", 2000)) {
        protected Object fetch(Object key) {
            String k = (String) key;
            try {
                // The key's first character is the case flag set by getRe2Pattern; the rest is the
                // pattern.
                return Pattern.compile(k.substring(1), k.charAt(0) == 'i' ? Pattern.CASE_INSENSITIVE : 0);
            } catch (PatternSyntaxException e) {
                return NOT_RE2;
            }
        }
    };

    private SafeRegex() {
    }

    /** Reads an integer system property; a missing or malformed value gives the default. */
    public static int intSetting(String name, int defaultValue) {
        try {
            // Spaces around the value are allowed, but a value like "1e4" gives the default.
            return Integer.parseInt(System.getProperty(name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** False when the pattern or the input is larger than the configured limits. */
    public static boolean regexGate(String regex, String input) {
        // The lengths count UTF-16 chars, not bytes.
        return regex.length() <= MAX_PATTERN_LENGTH && input.length() <= MAX_INPUT_LENGTH;
    }

    /** The compiled re2j pattern, or null when re2j cannot compile it (back references, look-around). */
    public static Pattern getRe2Pattern(String regex, boolean caseSensitive) {
        // Example: "a+" matched case-insensitively is cached as "ia+", separately from "ca+".
        Object pattern = re2Patterns.get((caseSensitive ? "c" : "i") + regex);
        return pattern == NOT_RE2 ? null : (Pattern) pattern;
    }

    public static <T> T runRegexBounded(String input, T fallback, Function<CharSequence, T> body) {
        return runJavaRegexBounded(input, fallback, body);
    }

    /** Runs body over input; when it takes longer than the time bound, gives fallback instead. */
    public static <T> T runJavaRegexBounded(String input, T fallback, Function<CharSequence, T> body) {
        try {
            // The deadline is fixed before the match starts, and the bound applies only when body
            // reads the input through the sequence it is given.
            return body.apply(new DeadlineSequence(input, System.currentTimeMillis() + TIMEOUT_MILLIS));
        } catch (DeadlineSequence.Expired e) {
            return fallback;
        }
    }

    /** The input's characters; reading one after the deadline stops the match. */
    private static final class DeadlineSequence implements CharSequence {
        static final class Expired extends RuntimeException {
            Expired() {
                // No stack trace and no suppression: the exception only unwinds the match, so
                // creating it is cheap.
                super(null, null, false, false);
            }
        }

        private final CharSequence text;
        private final long deadline;
        private int reads;

        DeadlineSequence(CharSequence text, long deadline) {
            this.text = text;
            this.deadline = deadline;
        }

        public char charAt(int index) {
            // The clock is read once every 65536 character reads, so a match can run somewhat past
            // the deadline.
            if ((++reads & 0xFFFF) == 0 && System.currentTimeMillis() > deadline) throw new Expired();
            return text.charAt(index);
        }

        public int length() {
            return text.length();
        }

        public CharSequence subSequence(int start, int end) {
            // The subsequence shares the deadline, but its read count starts again at zero.
            return new DeadlineSequence(text.subSequence(start, end), deadline);
        }

        public String toString() {
            return text.toString();
        }
    }
}
