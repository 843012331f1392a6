/*
 * Hands out documents one at a time from a plain Iterator through the MDocSource interface, with
 * an optional cap on how many it returns. nextDoc, skipRecord and isEndReached all use the same
 * stop test: the iterator is empty, or the cap has been reached. The source only moves forward,
 * and both seek methods do nothing.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

public class PluginMDocSource extends MDocSource {
    
    private Iterator iterator = null;

    /**
     * -1 means no cap; otherwise nextDoc stops after this many documents.
     */
    private int maxRecordCount = 0;
    private int recordCount = 0;


    public PluginMDocSource(Iterator iterator, int maxRecordCount) {
        this.iterator = iterator;
        this.maxRecordCount = maxRecordCount;
    }

    public void limitRecordCount(int sourceRecordCount) {
        // Keeps the smaller cap and treats -1 as no cap: a current value of -1 with 50 gives 50,
        // and 100 with 50 gives 50.
        maxRecordCount = (maxRecordCount==-1) ? sourceRecordCount : Math.min(maxRecordCount, sourceRecordCount);
    }

    public MDocument nextDoc() throws IOException {
        if (!iterator.hasNext() || (maxRecordCount!=-1 && recordCount>=maxRecordCount)) {
            return null;
        }

        // Counted before next() is called, so a document whose retrieval throws still uses one
        // slot of the cap.
        recordCount++;
        try {
            // Any failure inside the try, including a ClassCastException for an element that is
            // not an MDocument, reaches the caller as an IOException.
            return (MDocument)iterator.next();
        } catch (LicenseException e) {
            throw new IOException(e.getMessage());
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public boolean skipRecord() throws IOException {
        // Reads and drops one document, then reports whether another can still be read.
        nextDoc();
        return !isEndReached();
    }

    public boolean isRewindable() {
        return false;
    }

    public boolean isEndReached() {
        return !iterator.hasNext() || (maxRecordCount!=-1 && recordCount>=maxRecordCount);
    }

    @Override
    protected void seekVisitedRecord(int n) throws IOException {
    }

    public void seekRecord(int targetIndex, MProgressMonitor monitor) throws EOFException, IOException {
    }

// Record count-related functions

    public int getRecordCount() {
        return recordCount;
    }

    public int getRecordCountMax() {
        return maxRecordCount;
    }

    public int estimateNumRecords() {
        // Returns the cap itself, so the result is -1 when there is no cap.
        return maxRecordCount;
    }
}
