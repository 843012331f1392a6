/*
 * Wraps another document source and, as nextDoc returns each document, cleans its main molecule in
 * place to the given dimension with the given options. Every other call goes straight to the
 * wrapped source.
 */
package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

public class CleanedMDocSource extends MDocSource {

    private MDocSource source;
    private int dimension;
    private String cleaningOptions;

    public CleanedMDocSource(MDocSource source, int dimension, String cleaningOptions) {
        this.source = source;
        this.dimension = dimension;
        this.cleaningOptions = cleaningOptions;
    }

    /**
     * The null that ends the stream passes through unchanged. Cleaning changes the very object the
     * wrapped source returned, so a source that keeps its documents, such as ArrayMDocSource,
     * holds the cleaned molecules afterwards.
     */
    public MDocument nextDoc() throws IOException {
        MDocument doc = source.nextDoc();
        if (doc != null) {
            doc.getMainMoleculeGraph().clean(dimension, cleaningOptions);
        }
        return doc;
    }

    public void close() throws IOException {
        source.close();
    }

    public String getDocLabel(int docIdx, MDocument doc) {
        return source.getDocLabel(docIdx, doc);
    }

    /**
     * Skipped records are never read here, so they are not cleaned.
     */
    public boolean skipRecord() throws IOException {
        return source.skipRecord();
    }

    public boolean isRewindable() {
        return source.isRewindable();
    }

    public void seekRecord(int recordNo, MProgressMonitor mon) throws EOFException, IOException {
        source.seekRecord(recordNo, mon);
    }

    protected void seekVisitedRecord(int recordNo) throws IOException {
        source.seekVisitedRecord(recordNo);
    }

    public boolean isEndReached() {
        return source.isEndReached();
    }

    public int getRecordCount() {
        return source.getRecordCount();
    }

    public int getRecordCountMax() {
        return source.getRecordCountMax();
    }

    public int estimateNumRecords() {
        return source.estimateNumRecords();
    }

}
