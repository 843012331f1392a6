/*
 * Turns plain or HTML text into HTML tooltip markup for parameter panels. Free text is split into
 * lines and wrapped at ParameterItem.TOOLTIP_LINE_LENGTH, and choice lists are shown as an HTML
 * bullet list after their header. Outer html tags are stripped from embedded parts so the result
 * has only one html wrapper.
 */
package beldetia.marvin.plugin.gui;

import beldetia.util.StringUtil;

import java.util.StringTokenizer;

/**
 * Some utilities to format text.
 * 
 */
class ParameterItemUtil {

    /**
     * Converts text to HTML tooltip text. Doesn't wrap text if it is already in HTML format.
     */
    static String toHtmlTooltip(String str) {
        return toHtmlLines(str, ParameterItem.TOOLTIP_LINE_LENGTH);
    }

    
    /**
     * Null gives null, and text already wrapped in html tags is returned unchanged. Otherwise
     * every newline-separated line ends in "<br>", and lines longer than max first go through
     * StringUtil.convertToMultiLine with a space and "<br>". StringTokenizer skips empty tokens,
     * so blank lines vanish: "a\n\nb" yields "<html>a<br>b<br></html>".
     */
    private static String toHtmlLines(String str, int max) {
        if (str == null) {
            return null;
        }
        if (str.trim().startsWith("<html>") && str.trim().endsWith("</html>")) {
            return str;
        }
        
        StringTokenizer st = new StringTokenizer(str, "\n");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String sLine = st.nextToken();
            if (sLine.length() > max) {
                sLine = StringUtil.convertToMultiLine(sLine, " ", "<br>", max) + "<br>";
            } else {
                sLine = sLine + "<br>";
            }
            sb.append(sLine);
        }        
        return "<html>" + sb.toString() + "</html>";
    }
    
    /**
     * Removes a leading "<html>" and everything from the last "</html>" on, so the text can be
     * nested in another html block; " <html>x</html> " becomes " x".
     */
    static String stripHtmlTags(String str) {
        if (str == null) {
            return str;
        }
        
        if (str.trim().startsWith("<html>")) {
            str = str.replaceFirst("<html>", "");
        }
        if (str.trim().endsWith("</html>")) {
            str = str.substring(0, str.lastIndexOf("</html>"));
        }
        
        return str;
    }
    
    /**
     * Creates tooltip text for choices. The choices are listed only if at least one of them has a tooltip.
     */
    static String toChoicesTooltip(String header, Choice[] choices) {
        StringBuilder result = new StringBuilder();
        if (header != null) {
            result.append(StringUtil.convertToMultiLine(stripHtmlTags(header), " ", "<br>", ParameterItem.TOOLTIP_LINE_LENGTH) + "<br>");
        }
        // The list is added only when hasMarkedChoice finds a choice with a tooltip, and choices
        // lacking text or tooltip are left out of it.
        if (choices != null && hasMarkedChoice(choices)) {
            result.append("<ul>");
            for (Choice c : choices) {
                if (c.getText() == null || c.getTooltip() == null) {
                    continue;
                }
                result.append("<li>" +
                        StringUtil.convertToMultiLine(stripHtmlTags(c.getText()) + ": " + stripHtmlTags(c.getTooltip()),
                        " ",
                        "<br>",
                        ParameterItem.TOOLTIP_LINE_LENGTH) +
                        "</li>");
            }
            result.append("</ul>");
            
        }
        
        // With no header and no listed choices the builder stays empty, so null is returned
        // instead of an empty html tooltip.
        return (result.length() == 0) ? null : "<html>" + result.toString() + "</html>";
    }

    private static boolean hasMarkedChoice(Choice[] choices) {
        for (Choice c : choices) {
            if (c.hasTooltip()) {
                return true;
            }
        }
        return false;
    }
}
