package beldetia.marvin.util.text;

/**
 * Converts names with superscripts. A superscript is written after a '^' character and consists
 * of digits and signs, as in "cm^-1" or "Fe^3+".
 */
public class NameConverter {

    private static final String PLAIN = "0123456789+-";
    private static final String SUPERSCRIPT = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b";

    /**
     * Tells whether the text contains a superscript.
     */
    public static boolean containsSuperscript(String text) {
        if (text == null) {
            return false;
        }
        for (int i = text.indexOf('^'); i != -1; i = text.indexOf('^', i + 1)) {
            if (i + 1 < text.length() && PLAIN.indexOf(text.charAt(i + 1)) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each superscript with the Unicode superscript characters, dropping its '^'.
     */
    public static String convertToSuperscriptedString(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '^' && i + 1 < text.length() && PLAIN.indexOf(text.charAt(i + 1)) != -1) {
                while (i + 1 < text.length() && PLAIN.indexOf(text.charAt(i + 1)) != -1) {
                    sb.append(SUPERSCRIPT.charAt(PLAIN.indexOf(text.charAt(++i))));
                }
            } else {
                sb.append(ch);
            }
        }
        return new String(sb);
    }
}
