package beldetia.marvin.io.formats;

import beldetia.marvin.io.PositionedInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Reads XML data tag by tag. Each tag is read with its name and attributes; the XML declaration,
 * comments and the text between the tags are skipped.
 * A tag written as <code>&lt;X .../&gt;</code> is single and closing, <code>&lt;/X&gt;</code>
 * is closing only.
 */
public class XmlImport {

    private Reader reader = null;
    private boolean tagClosing = false;
    private boolean tagSingle = false;
    private Hashtable tagProperties = new Hashtable();

    /**
     * Starts reading the given stream, which holds UTF-8 encoded XML.
     */
    protected void initImport(PositionedInputStream inp) throws IOException {
        reader = new BufferedReader(new InputStreamReader(inp, "UTF-8"));
    }

    /**
     * Reads the next tag.
     * @param text if not null, the text before the tag is appended to it
     * @return the name of the tag, or null at the end of the data
     */
    protected String readNextTag(StringBuffer text) throws IOException {
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '<') {
                if (text != null) {
                    text.append((char)c);
                }
                continue;
            }
            c = read();
            if (c == '?') {
                skipTo("?>");
            } else if (c == '!') {
                c = read();
                if (c == '-') {
                    skipTo("-->");
                } else {
                    skipTo(">");
                }
            } else {
                return readTag(c);
            }
        }
        return null;
    }

    /**
     * Reads the tag after its '<', starting with its first character.
     */
    private String readTag(int c) throws IOException {
        tagProperties.clear();
        tagSingle = false;
        tagClosing = c == '/';
        if (tagClosing) {
            c = read();
        }
        StringBuffer name = new StringBuffer();
        while (c != '>' && c != '/' && !Character.isWhitespace((char)c)) {
            name.append((char)c);
            c = read();
        }
        while (c != '>') {
            if (c == '/') {
                tagSingle = true;
                tagClosing = true;
                c = read();
            } else if (Character.isWhitespace((char)c)) {
                c = read();
            } else {
                c = readAttribute(c);
            }
        }
        return new String(name);
    }

    /**
     * Reads one attribute starting with the first character of its name, and returns the
     * character after it.
     */
    private int readAttribute(int c) throws IOException {
        StringBuffer attrName = new StringBuffer();
        while (c != '=' && c != '>' && c != '/' && !Character.isWhitespace((char)c)) {
            attrName.append((char)c);
            c = read();
        }
        while (Character.isWhitespace((char)c)) {
            c = read();
        }
        if (c != '=') {
            throw new IOException("Missing value of XML attribute: " + attrName);
        }
        c = read();
        while (Character.isWhitespace((char)c)) {
            c = read();
        }
        if (c != '"' && c != '\'') {
            throw new IOException("Unquoted value of XML attribute: " + attrName);
        }
        int quote = c;
        StringBuffer value = new StringBuffer();
        while ((c = read()) != quote) {
            value.append((char)c);
        }
        tagProperties.put(new String(attrName), decodeEntities(new String(value)));
        return read();
    }

    private static String decodeEntities(String s) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (int amp = s.indexOf('&'); amp != -1; amp = s.indexOf('&', i)) {
            int semicolon = s.indexOf(';', amp);
            if (semicolon == -1) {
                break;
            }
            sb.append(s.substring(i, amp));
            String entity = s.substring(amp + 1, semicolon);
            if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else if (entity.startsWith("#x")) {
                sb.append((char)Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                sb.append((char)Integer.parseInt(entity.substring(1)));
            } else {
                sb.append('&').append(entity).append(';');
            }
            i = semicolon + 1;
        }
        sb.append(s.substring(i));
        return new String(sb);
    }

    private int read() throws IOException {
        int c = reader.read();
        if (c == -1) {
            throw new IOException("Unexpected end of XML data");
        }
        return c;
    }

    private void skipTo(String end) throws IOException {
        int matched = 0;
        while (matched < end.length()) {
            int c = read();
            if (c == end.charAt(matched)) {
                ++matched;
            } else {
                matched = (c == end.charAt(0)) ? 1 : 0;
            }
        }
    }

    /**
     * Tells whether the last tag read closes an element.
     */
    protected boolean isTagClosing() {
        return tagClosing;
    }

    /**
     * Tells whether the last tag read is a single tag, opening and closing its element.
     */
    protected boolean isTagSingle() {
        return tagSingle;
    }

    /**
     * Returns the value of the named attribute of the last tag read, or null.
     */
    protected String getTagProperty(String attrName) {
        return (String)tagProperties.get(attrName);
    }
}
