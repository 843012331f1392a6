package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A source of documents, read one record after the other.
 */
public abstract class MDocSource {

    /**
     * Reads the next document.
     * @return the document, or null at the end of the source
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Skips the next record.
     * @return true if more records may follow
     */
    public abstract boolean skipRecord() throws IOException;

    public abstract boolean isRewindable();

    /**
     * Moves to the given record, so that the next document read is that record.
     */
    public abstract void seekRecord(int recordNo, MProgressMonitor mon) throws EOFException, IOException;

    /**
     * Moves back to a record that was read before.
     */
    protected abstract void seekVisitedRecord(int recordNo) throws IOException;

    public abstract boolean isEndReached();

    /**
     * Returns the number of records read or skipped so far.
     */
    public abstract int getRecordCount();

    /**
     * Returns the greatest number of records known.
     */
    public abstract int getRecordCountMax();

    public abstract int estimateNumRecords();

    public void close() throws IOException {
    }

    /**
     * Returns the label of a document: its record number, counted from 1.
     */
    public String getDocLabel(int docIdx, MDocument doc) {
        return Integer.toString(docIdx + 1);
    }

    /**
     * Skips records until the given record number is reached or the source ends.
     * The monitor arguments are for progress reports, which this source does not make.
     * @return the record number reached
     */
    protected int seekForward(int recordNo, MProgressMonitor mon, int progressBase, Object progressNote) throws IOException {
        while (getRecordCount() < recordNo && skipRecord()) {
        }
        return getRecordCount();
    }

    /**
     * Returns an iterator over the main molecules of the documents that follow.
     */
    public Iterator getMoleculeIterator() {
        return new Iterator() {
            private MDocument next = null;

            public boolean hasNext() {
                if (next == null) {
                    try {
                        next = nextDoc();
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                }
                return next != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                MDocument doc = next;
                next = null;
                return doc.getMainMoleculeGraph();
            }
        };
    }
}
