/*
 * Stand-in for the maker's utility library: string helpers. Own code, written from its callers.
 */
package beldetia.util;

/**
 * String utilities.
 */
public class StringUtil {

    /**
     * Wraps the text into lines of at most maxLen characters, separated by "\n".
     */
    public static String convertToMultiLine(String text, String separators, int maxLen) {
        return convertToMultiLine(text, separators, "\n", maxLen);
    }

    /**
     * Wraps the text into lines of at most maxLen characters where it can: a line is broken
     * after the last separator character that still fits, a blank at the break is dropped, and
     * the lines are joined with the given newline text. A word longer than maxLen stays whole.
     */
    public static String convertToMultiLine(String text, String separators, String newline, int maxLen) {
        StringBuffer result = new StringBuffer();
        String rest = text;
        while (rest.length() > maxLen) {
            int brk = -1;
            for (int i = maxLen - 1; i >= 0 && brk == -1; --i) {
                if (separators.indexOf(rest.charAt(i)) != -1) {
                    brk = i + 1;
                }
            }
            if (brk == -1 && separators.indexOf(rest.charAt(maxLen)) != -1) {
                brk = maxLen;
            }
            if (brk == -1) {
                break;
            }
            result.append(rest.substring(0, brk).trim()).append(newline);
            rest = rest.substring(brk).trim();
        }
        return result.append(rest).toString();
    }
}
