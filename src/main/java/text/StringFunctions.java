/*
 * Small string utilities: a contains wrapper, a literal split on several delimiters, and an
 * integer parse that returns null instead of throwing.
 */
package text;

import java.util.ArrayList;
import java.util.List;

public final class StringFunctions {

    private StringFunctions() {
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    /** Splits on the literal delimiters (not regular expressions), keeping empty pieces. */
    public static List<String> split(String text, String[] delimiters) {
        List<String> pieces = new ArrayList<String>();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            String found = null;
            for (String delimiter : delimiters) {
                // Delimiters are tried in array order at each position and the first match wins;
                // with {"-", "--"} the text "a--b" gives a, "", b. Empty delimiters are skipped,
                // because one would match without advancing i.
                if (delimiter.length() > 0 && text.startsWith(delimiter, i)) {
                    found = delimiter;
                    break;
                }
            }
            if (found == null) {
                i++;
            } else {
                pieces.add(text.substring(start, i));
                i += found.length();
                start = i;
            }
        }
        // The tail after the last delimiter is always added, so "" gives [""] and "a," split on
        // "," gives [a, ""].
        pieces.add(text.substring(start));
        return pieces;
    }

    /** The whole number written in the text, or null. */
    public static Integer toIntOrNull(String text) {
        try {
            // Integer.valueOf accepts a leading sign but no spaces; null input also throws
            // NumberFormatException, so it yields null as well.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
