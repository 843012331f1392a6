package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Input stream that the document readers read from.
 */
public class PositionedInputStream extends FilterInputStream {

    public PositionedInputStream(InputStream in) {
        super(in);
    }
}
