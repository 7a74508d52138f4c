/*
 * Splits a string at any of the given delimiter characters, all at construction time. The tokens
 * are then handed out in order through hasMoreTokens and nextToken. The one-argument form splits
 * on '|' and honours backslash escapes, which StringUtils.removeEscapes strips from each token.
 * The byte form splits on '|' into at most two tokens. There is always at least one token, even
 * for empty input.
 */
package unnamed;

import java.util.Vector;

public final class Tokenizer {
    public Vector tokens;
    private int tokenIndex;
    /**
     * When non-null, a delimiter preceded by an odd run of this character is not a split point.
     */
    private Character escapeChar = null;
    /**
     * -1 means unlimited. Otherwise splitting stops after max-1 tokens, and the remainder,
     * delimiters included, becomes the last token.
     */
    private int maxTokens = -1;

    private Tokenizer(String input, String delimiters, int max) {
        this.tokenIndex = 0;
        this.maxTokens = max;
        this.tokens = this.tokenize(input, delimiters);
    }

    public Tokenizer(String input, String delimiters) {
        this(input, delimiters, -1);
    }

    public Tokenizer(String input, byte unused) {
        this(input, new String(new char[]{'|'}), 2);
    }

    public Tokenizer(String input, char delimiter) {
        this(input, new String(new char[]{delimiter}));
    }

    public Tokenizer(String input) {
        this.escapeChar = new Character('\\');
        this.tokenIndex = 0;
        this.tokens = this.tokenize(input, new String(new char[]{'|'}));
    }

    public final boolean hasMoreTokens() {
        if (this.tokenIndex < this.tokens.size()) {
            return true;
        }
        return false;
    }

    /**
     * Has no bounds check; calling past the end throws from elementAt, so check hasMoreTokens
     * first.
     */
    public final String nextToken() {
        return (String) this.tokens.elementAt(this.tokenIndex++);
    }

    private Vector tokenize(String input, String delimiters) {
        Vector result = new Vector();
        int start = 0;
        int end;
        // With max 2, "a|b|c" yields a and b|c: after one token the limit test fails and the
        // remainder is taken whole. Adjacent delimiters produce empty tokens.
        while ((end = this.indexOfDelimiter(input, delimiters, start)) != -1 && (this.maxTokens == -1 || this.maxTokens - 1 > result.size())) {
            String token = input.substring(start, end);
            start = end + 1;
            result.addElement(this.escapeChar != null ? StringUtils.removeEscapes(token, delimiters, this.escapeChar.charValue()) : token);
        }
        String last = input.substring(start);
        result.addElement(this.escapeChar != null ? StringUtils.removeEscapes(last, delimiters, this.escapeChar.charValue()) : last);
        return result;
    }

    /**
     * Returns the smallest position at or after from that holds any delimiter, or -1 when none
     * remains. An escaped delimiter is skipped by restarting the search just past it.
     */
    private int indexOfDelimiter(String input, String delimiters, int from) {
        int result = -1;
        int length = delimiters.length();
        for (int c = 0; c < length && result == -1; ++c) {
            int done = 0;
            while (done == 0) {
                int min = Integer.MAX_VALUE;
                int delimCount = delimiters.length();
                for (int j = 0; j < delimCount; ++j) {
                    int index;
                    if ((index = input.indexOf(delimiters.charAt(j), from)) != -1) {
                        min = Math.min(index, min);
                    }
                }
                if ((result = min == Integer.MAX_VALUE ? -1 : min) == -1) {
                    done = 1;
                    continue;
                }
                if (this.escapeChar != null) {
                    // an odd number of preceding escape characters means the delimiter is escaped
                    int escaped = 0;
                    // In a\\|b the two backslashes cancel, so the string splits there. In a\|b the
                    // single backslash escapes the delimiter, so it does not.
                    for (int k = result - 1; k >= 0 && input.charAt(k) == this.escapeChar.charValue(); --k) {
                        escaped = escaped == 0 ? 1 : 0;
                    }
                    if (escaped != 0) {
                        from = result + 1;
                        continue;
                    }
                    done = 1;
                    continue;
                }
                done = 1;
            }
        }
        return result;
    }
}
