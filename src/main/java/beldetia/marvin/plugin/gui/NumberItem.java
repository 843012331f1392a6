/*
 * Text parameter that must hold a number: either any real number or an integer, within an optional
 * range. The range text is parsed once in the constructor into a lower and upper bound, and verify
 * checks the field's text against the number type and then against the bounds.
 */
package beldetia.marvin.plugin.gui;

import java.util.StringTokenizer;

public class NumberItem extends TextItem {

    static int TYPE_DOUBLE = 0;
    static int TYPE_INTEGER = 1;

    int type = TYPE_DOUBLE;
    String rangeText = null;
    /**
     * Always two entries, lower and upper; each bound is infinite when it is not given.
     */
    double[] range = null;


    NumberItem(String key, int numberType, String label, String tooltip, String value, String range, String defaultValue) {
        super(key, label, tooltip, value, defaultValue);
        this.type = numberType;
        this.rangeText = range;
        parseRange();
    }


    private void parseRange() {
        range = new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        if (rangeText == null) return;

        // The delimiters are the characters '[', ',', space and tab. The first token becomes the
        // lower bound and the second the upper bound, and later tokens are ignored.
        StringTokenizer stringTokenizer = new StringTokenizer(rangeText, "[, \t]");
        // lower bound
        if (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            try {
                range[0] = new Double(token);
            } catch (NumberFormatException ex) {
                // A token that does not parse leaves its side open; "0 100" gives [0, 100], and a
                // single token sets only the lower bound.
                range[0] = Double.NEGATIVE_INFINITY;
            }
        }
        // upper bound
        if (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            try {
                range[1] = new Double(token);
            } catch (NumberFormatException ex) {
                range[1] = Double.POSITIVE_INFINITY;
            }
        }
    }

    public String verify() {
        String text = textfield.getText();
        double value = 0;

        // The integer type rejects input such as "2.5", which the double type accepts.
        if (type == TYPE_DOUBLE) {
            try {
                value = Double.parseDouble(text);
            } catch (NumberFormatException ex) {
                return label +": not a real number : " + text;
            }
        }
        else {
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException ex) {
                return label +": not an integer"+ ((rangeText!=null) ? " in range "+ rangeText : "") +" : "+ text;
            }
        }

        // Both bounds are inclusive; with range [0, 100], 100 passes and 100.5 fails.
        if (value<range[0] || value>range[1]) {
            return label +": value out of range "+ rangeText +" : "+ text;
        }

        return null;
    }

}
