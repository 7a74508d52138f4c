/*
 * Static helpers for searching, replacing, escaping, comparing and cleaning strings, most of them
 * working on one String or StringBuffer per call. The word-boundary search sits on top of the
 * plain search, and each escape and unescape step first checks for any work to do before it copies
 * the input into a StringBuffer and edits it in place. A static block fills three lookup tables,
 * which isWordCharacter chains together to find a character's type.
 */
package unnamed;

public final class StringUtils {
    /**
     * Three-level lookup for isWordCharacter: this table maps a 64-character block to a row of
     * shortTable, which picks an entry in intTable.
     */
    private static final byte[] table;
    private static final short[] shortTable;
    private static final int[] intTable;

    // Character-type lookup tables, unpacked from their string form. The packed strings are not in
    // this source, so the tables stay empty and isWordCharacter (called nowhere) sees digits only.
    static {
        // 1024 entries cover the 16-bit char range at 64 characters per entry (65536 / 64).
        table = new byte[1 << 10];
        {
            int i = 0;
            for(int n = "".length(); i < n; i++) {
                int c = "".charAt(i);
                // Each packed char yields two table bytes, low byte first.
                for(int _i = 0; _i < 2; _i++) {
                    table[i * 2 + _i] = (byte)c;
                    c = c >> 8;
                }
            }
        }
        shortTable = new short[2016 * 2];
        for(int i = 0; i < "".length(); i++) {
            shortTable[i] = (short)"".charAt(i);
        }
        intTable = new int[632];
        {
            int i = 0;
            int intIdx = 0, buf = 0, bufIdx = 0;
            for(int k = "".length(); i < k; i++) {
                // Pairs of packed chars form one int, with the first char in the high 16 bits.
                int c = buf | "".charAt(i);
                if(++bufIdx == 2) {
                    intTable[intIdx++] = c;
                    buf = bufIdx = 0;
                } else {
                    buf = c << 16;
                }
            }
        }
    }

    public static int indexOf(
        String str,
        String find,
        int fromIndex,
        boolean caseSensitive)
    {
        // The case-insensitive branch lowercases both strings, so the returned index refers to the
        // lowercased copy of str.
        return (caseSensitive)?
            str.indexOf(find, fromIndex):
            str.toLowerCase().indexOf(find.toLowerCase(), fromIndex);
    }

    public static int indexOfWord(
        String str,
        String find,
        int fromIndex,
        boolean caseSensitive)
    {
        // The search starts at fromIndex + 1, so a caller must pass -1 to test a match at position
        // 0.
        int index = fromIndex;
        int matchIndex = -1;

        // A match with a word character before it triggers continue, which goes back here and
        // searches again one position later. For example, in "concat cat" with find "cat", the hit
        // at 3 is skipped because 'n' precedes it, and 7 is returned.
        while (((index = indexOf(str, find, index + 1,
                                 caseSensitive)) != -1)
               && (matchIndex == -1)) {
            if (index != -1) {
                int startOffset = index;
                int endOffset = startOffset + find.length();

                if (startOffset > 0) {
                    if (!isNotWordCharacter(str.charAt(startOffset - 1))) {
                        continue;
                    }

                    if (endOffset < str.length()) {
                        if (isNotWordCharacter(str.charAt(endOffset))) {
                            matchIndex = index;
                        }
                    } else {
                        matchIndex = index;
                    }
                } else {
                    if (endOffset < str.length()) {
                        if (isNotWordCharacter(str.charAt(endOffset))) {
                            matchIndex = index;
                        }
                    } else {
                        matchIndex = index;
                    }
                }
            }
        }

        return matchIndex;
    }

    public static String replace(String str, String oldStr, String newStr) {
        if ((str == null) || (oldStr == null) || (newStr == null)) {
            return str;
        }

        int index = -1;

        // If nothing matches, or any argument is null, str comes back unchanged.
        while ((index = str.indexOf(oldStr, index + 1)) != -1) {
            String before = str.substring(0, index);
            String after;

            if (index + oldStr.length() == str.length()) {
                after = "";
            } else {
                after = str.substring(index + oldStr.length());
            }

            str = new StringBuffer().append(before).append(newStr).append(after).toString();
            // Continue searching right after the inserted text; the loop adds the 1.
            index += newStr.length() - 1;
        }

        return str;
    }

    private static boolean isNotWordCharacter(char c) {
        return !((c >= 'a') && (c <= 'z')) && !((c >= 'A') && (c <= 'Z')) &&
            !((c >= '0') && (c <= '9')) && (c != '_');
    }

    public static String escape(String str, String escapeChars) {
        // The fast path returns the same object when str has no backslash and none of escapeChars,
        // so nothing is copied.
        if (str.indexOf('\\') == -1) {
            boolean containsEscapedChars = false;

            for (int i = 0;
                 (i < escapeChars.length()) && !containsEscapedChars; i++) {
                if (str.indexOf(escapeChars.charAt(i)) != -1) {
                    containsEscapedChars = true;
                    break;
                }
            }

            if (!containsEscapedChars) {
                return str;
            }
        }

        StringBuffer buf = new StringBuffer(str);
        escapeChars(buf, escapeChars);
        str = buf.toString();

        return str;
    }

    private static void escapeChars(
        StringBuffer buf,
        String escapeChars)
    {
        for (int i = 0; i < buf.length(); i++) {
            int charAt =
                escapeChars.indexOf(buf.charAt(i));

            if ((charAt != -1) || (buf.charAt(i) == '\\')) {
                // A backslash goes before every listed character and before every existing
                // backslash, and i++ skips the shifted original. For example, a"b with escapeChars
                // " becomes a\"b.
                buf.insert(i, '\\');
                i++;
            }
        }
    }

    public static String removeEscapes(String str, String escapeChars,
                                        char escapeCharacter) {
        if (str.indexOf(escapeCharacter) != -1) {
            StringBuffer buf = new StringBuffer(str);
            removeEscapes(buf, escapeChars, escapeCharacter);
            str = buf.toString();
        }

        return str;
    }

    private static void removeEscapes(
        StringBuffer buf,
        String escapeChars, char escapeCharacter)
    {
        for (int i = 0; i < buf.length(); i++) {
            if (buf.charAt(i) == escapeCharacter) {
                if (i < (buf.length() - 1)) {
                    // The escape char is dropped only before a listed character or another escape
                    // char. After the deletion, i moves past the kept character, so a doubled
                    // escape char becomes one. A trailing escape char stays.
                    if ((escapeChars.indexOf(buf.charAt(i + 1)) != -1) ||
                            (buf.charAt(i + 1) == escapeCharacter)) {
                        buf.deleteCharAt(i);
                    }
                }
            }
        }
    }

    public static boolean startsAt(String text, int source,
                                                String match) {
        boolean result = true;
        int sourceLength = text.length();
        int matchLength = match.length();
        int index = 0;

        while ((source < sourceLength) && (index < matchLength) && result) {
            // Only the text side is lowercased, so match must already be lower case to be found.
            // The result is false if the text ends before match does, and true for an empty match.
            result = Character.toLowerCase(text.charAt(source)) ==
                match.charAt(index);

            source++;
            index++;
        }

        if (result && (index == matchLength)) {
            return true;
        }

        return false;
    }

    public static String concat(String str1, String str2) {
        if (str1 == null) {
            // A null input counts as absent, and the result is null only when both inputs are
            // null.
            return (str2 == null) ? null : str2;
        }

        return (str2 == null) ? str1 : new StringBuffer().append(str1).append(str2).toString();
    }

    public static boolean hasNumericPrefix(String text) {
        boolean result = false;
        int dot = text.indexOf('.');

        if (dot >= 0) {
            try {
                // The part before the first dot must parse as an int. For example, "12.x" gives
                // true, while ".x" and "ab.c" give false.
                Integer.parseInt(text.substring(0, dot));
                result = true;
            } catch (NumberFormatException nfe) {}
        }

        return result;
    }

    public static boolean startsWithIgnoreCase(String text, int from,
                                                  String match) {
        int remaining = text.length() - from;
        int matchLength = match.length();

        // Rejecting short remainders up front keeps charAt(from + i) inside the text. An empty
        // match returns true.
        if (remaining < matchLength) {
            return false;
        }

        int i;
        boolean same;

        for (i = 0, same = true; (i < matchLength) && same; i++) {
            same = Character.toLowerCase(text.charAt(from + i)) ==
                Character.toLowerCase(match.charAt(i));
        }

        return same;
    }

    public static String substring(StringBuffer buf, int start) {
        return substring(buf, start, buf.length());
    }

    public static String substring(StringBuffer buf, int start,
                                        int end) {
        // An empty or reversed range yields "" and never calls getChars.
        if (start >= end) {
            return "";
        }

        char[] tmp = new char[end - start];
        buf.getChars(start, end, tmp, 0);

        return new String(tmp);
    }

    // The mask 62 selects character types 1 to 5, the letter categories.
    public static boolean isWordCharacter(char ch) {
        // The high 10 bits of ch index table, bits 1 to 5 pick a slot in that row of shortTable,
        // and bit 0 picks one of two adjacent intTable entries. The low 5 bits of that entry give
        // the type, and any digit is accepted as well.
        return (((62 >> ((intTable[shortTable[table[ch >> 6] << 5 | (ch >> 1) & 31] | (ch & 1)]) & 31)) & 1) != 0) || Character.isDigit(ch);
    }

    public static int compare(String str1, String str2) {
        // Comparison is by UTF-16 code units and is case sensitive.
        return str1.compareTo(str2);
    }

    /**
     * The result is the largest integer found after the parent prefix among the children, or -1 if
     * there is none or children is null. For example, parent "item" with "item3", "item12" and
     * "itemx" gives 12.
     */
    public static int maxSuffix(String parent, String[] children) {
        int suffix = -1;

        if (children != null) {
            for(int i = 0, n = children.length; i < n; i++) {
                if (children[i].startsWith(parent)) {
                    String test =
                        children[i].substring(parent.length());

                    try {
                        suffix = Math.max(suffix, Integer.parseInt(test));
                    } catch (NumberFormatException nfe) {}
                }
            }
        }

        return suffix;
    }

    public static String sanitize(String pathPart) {
        StringBuffer buf = new StringBuffer(pathPart);

        int len = buf.length();

        for (int i = 0; i < len; i++) {
            char c = buf.charAt(i);

            boolean ok = (((c >= 'a') && (c <= 'z')) ||
                ((c >= 'A') && (c <= 'Z')) ||
                (c == '_') ||
                ((c >= '0') && (c <= '9')) ||
                (c == '-') ||
                (c == '.'));

            if (!ok) {
                // Each character outside letters, digits, '_', '-' and '.' becomes '-', so the
                // length never changes. For example, "a b/c" becomes "a-b-c".
                buf.setCharAt(i, '-');
            }
        }

        return buf.toString();
    }
}
