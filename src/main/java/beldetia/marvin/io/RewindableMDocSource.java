/*
 * Makes a forward-only document source rewindable. Recently read documents are kept in a
 * fixed-size ring buffer. Once more records have been read than the ring holds, every document
 * read from the source is also serialised into a temporary spool file, with a table of byte
 * offsets. position is this wrapper's absolute record index, counted from the wrapped source's
 * record count at wrap time. Records before the source's count are served from the ring or reread
 * from the spool; records at or past it are fetched from the source. close deletes the spool file.
 */
package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

public class RewindableMDocSource
extends MDocSource {

    private MDocSource source;
    /**
     * Ring of recent documents: bufferHead is the slot holding record bufferStart, and bufferCount
     * slots are valid.
     */
    private MDocument[] buffer;
    private int bufferStart;
    private int bufferHead;
    private int bufferCount;
    private int position;
    private int sourceStartCount;
    /**
     * offsets[i] is the byte where spooled record i, counted from sourceStartCount, starts, and
     * offsets[i + 1] is where it ends.
     */
    private long[] offsets;
    private RandomAccessFile spoolFile;
    private File spoolTmpFile;
    /**
     * spoolIndex is the relative record the file pointer sits before, so a sequential read can
     * skip the seek; spooledCount is the number of records written.
     */
    private int spoolIndex;
    private int spoolCursor;
    private int spooledCount;
    /**
     * Total bytes written, which is also the end offset of the last spooled record.
     */
    private long spoolBytes;

    /**
     * bufferSize must be positive, since it is the modulus of every ring index.
     */
    public RewindableMDocSource(MDocSource source, int bufferSize) {
        this.source = source;
        this.bufferHead = 0;
        this.sourceStartCount = source.getRecordCount();
        this.position = this.sourceStartCount;
        this.bufferStart = this.sourceStartCount;
        this.bufferCount = 0;
        this.buffer = new MDocument[bufferSize];
    }

    public MDocument nextDoc() throws IOException {
        MDocument doc = null;
        // Ring index example: with bufferSize 4, bufferStart 10, bufferHead 2 and position 12, the
        // slot is (2 + 2) % 4 = 0.
        if (this.position >= this.bufferStart && this.position < this.bufferStart + this.bufferCount) {
            int idx = (this.bufferHead + (this.position++ - this.bufferStart)) % this.buffer.length;
            doc = this.buffer[idx];
        } else if (this.position < this.source.getRecordCount()) {
            doc = this.readFromSpool();
            ++this.position;
        } else if (this.position >= this.source.getRecordCount()) {
            // When position equals the source's count, missing is 1 and exactly one record is
            // fetched.
            int missing = this.position - this.source.getRecordCount() + 1;
            for (int i = 0; i < missing; ++i) {
                doc = this.fetchFromSource();
                if (doc != null) {
                    ++this.position;
                }
            }
        }
        return doc;
    }

    public void close() throws IOException {
        try {
            this.source.close();
        }
        finally {
            // Runs in finally, so the spool file is closed and deleted even when closing the
            // source throws.
            if (this.spoolFile != null) {
                this.spoolFile.close();
                this.spoolTmpFile.delete();
            }
        }
    }

    public String getDocLabel(int docIdx, MDocument doc) {
        return this.source.getDocLabel(docIdx, doc);
    }

    /**
     * Records already read only move position forward. At the source's frontier one record is
     * actually fetched, so it is buffered and spooled like a read. Returns false when the source
     * yields nothing.
     */
    public boolean skipRecord() throws IOException {
        if (this.position >= this.bufferStart && this.position < this.bufferStart + this.bufferCount) {
            ++this.position;
            return true;
        }
        if (this.position < this.source.getRecordCount()) {
            ++this.position;
            return true;
        }
        if (this.position == this.source.getRecordCount() && this.fetchFromSource() != null) {
            ++this.position;
            return true;
        }
        return false;
    }

    private MDocument fetchFromSource() throws IOException {
        int fetched;
        int recCount = this.source.getRecordCount();
        MDocument doc = this.source.nextDoc();
        // Success is judged by the source's count rising by exactly one, not by doc being
        // non-null; otherwise nothing is buffered and null is returned.
        if (this.source.getRecordCount() != recCount + 1) {
            return null;
        }
        // The next consecutive record fills a free slot, or else replaces the oldest entry and
        // moves bufferStart and bufferHead on. The first such replacement opens the spool, which
        // first writes out the whole current ring.
        if (recCount == this.bufferStart + this.bufferCount) {
            if (this.bufferCount < this.buffer.length) {
                fetched = (this.bufferHead + this.bufferCount) % this.buffer.length;
                ++this.bufferCount;
            } else {
                if (this.spoolFile == null) {
                    this.openSpoolFile();
                }
                ++this.bufferStart;
                fetched = this.bufferHead;
                this.bufferHead = (this.bufferHead + 1) % this.buffer.length;
            }
        } else {
            // A record that does not follow the ring restarts the ring with that record alone in
            // slot 0.
            for (int idx = this.bufferHead; idx < this.bufferCount; ++idx) {
                this.buffer[(this.bufferHead + idx) % this.buffer.length] = null;
            }
            this.bufferHead = 0;
            this.bufferStart = recCount;
            this.bufferCount = 1;
            fetched = 0;
        }
        this.buffer[fetched] = doc;
        // Example with bufferSize 3 and sourceStartCount 0: the fourth fetch opens the spool and
        // writes records 0 to 2 from the ring, and the count of 4, which exceeds 3, spools record
        // 3 here.
        if (this.source.getRecordCount() - this.sourceStartCount > this.buffer.length) {
            this.spoolDocument(fetched);
        }
        return doc;
    }

    /**
     * Reads the bytes between the record's two offsets, seeking only when the file pointer is not
     * already there, and deserialises them. The record then joins the ring as a fetch would.
     * ClassNotFoundException becomes an IOException.
     */
    private MDocument readFromSpool() throws IOException {
        ObjectInputStream ois;
        MDocument doc = null;
        int recCount = this.position;
        long beginAt = this.offsets[recCount - this.sourceStartCount];
        long endAt = this.offsets[recCount + 1 - this.sourceStartCount];
        if (recCount != this.spoolIndex + this.sourceStartCount) {
            this.spoolFile.seek(beginAt);
        }
        byte[] arr = new byte[(int)(endAt - beginAt)];
        this.spoolFile.readFully(arr);
        ++this.spoolIndex;
        ByteArrayInputStream bais = new ByteArrayInputStream(arr);
        try {
            ois = new ObjectInputStream(bais);
            doc = (MDocument)ois.readObject();
        }
        catch (ClassNotFoundException ex) {
            throw new IOException("Invalid temporary file");
        }
        int fetched = 0;
        if (recCount == this.bufferStart + this.bufferCount) {
            if (this.bufferCount < this.buffer.length) {
                fetched = (this.bufferHead + this.bufferCount) % this.buffer.length;
                ++this.bufferCount;
            } else {
                ++this.bufferStart;
                fetched = this.bufferHead;
                this.bufferHead = (this.bufferHead + 1) % this.buffer.length;
            }
        } else {
            // After the reset the record sits alone in slot 0, which matches fetched's initial 0.
            this.resetBuffer(recCount);
        }
        this.buffer[fetched] = doc;
        return doc;
    }

    /**
     * deleteOnExit removes the temp file at JVM exit if close is never called. offsets is sized to
     * bufferCount + 1, then the buffered records are spooled oldest first.
     */
    private void openSpoolFile() throws IOException {
        File tmpFile = File.createTempFile("marvin", null);
        tmpFile.deleteOnExit();
        this.spoolTmpFile = tmpFile;
        this.spoolFile = new RandomAccessFile(tmpFile, "rw");
        this.spoolIndex = 0;
        this.spooledCount = 0;
        this.spoolBytes = 0;
        this.offsets = new long[this.bufferCount + 1];
        this.offsets[0] = 0;
        for (int i = 0; i < this.bufferCount; ++i) {
            this.spoolDocument((this.bufferHead + i) % this.buffer.length);
        }
    }

    /**
     * Each document is a standalone serialised blob, so it can be read back alone. Its end offset
     * goes into offsets[spooledCount]; a full table grows, for example from length 4 with
     * spooledCount 4 to (4 + 2) * 3 / 2 = 9.
     */
    private void spoolDocument(int idx) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(this.buffer[idx]);
        oos.flush();
        byte[] arr = baos.toByteArray();
        if (this.spoolCursor < this.spooledCount) {
            this.spoolFile.seek(this.spoolFile.length());
            this.spoolIndex = this.spooledCount;
        }
        this.spoolFile.write(arr);
        ++this.spoolIndex;
        ++this.spooledCount;
        if (this.spooledCount >= this.offsets.length) {
            long[] arrcopy = new long[(this.spooledCount + 2) * 3 / 2];
            System.arraycopy(this.offsets, 0, arrcopy, 0, this.offsets.length);
            this.offsets = arrcopy;
        }
        this.spoolBytes += arr.length;
        this.offsets[this.spooledCount] = this.spoolBytes;
    }

    private void resetBuffer(int position) {
        for (int idx = this.bufferHead; idx < this.bufferCount; ++idx) {
            this.buffer[(this.bufferHead + idx) % this.buffer.length] = null;
        }
        this.bufferHead = 0;
        this.bufferStart = position;
        this.bufferCount = 1;
    }

    public boolean isRewindable() {
        return true;
    }

    /**
     * A forward seek reads through the source via seekForward and throws EOFException if it stops
     * short. A backward seek only sets position, since earlier records are in the ring or the
     * spool.
     */
    public void seekRecord(int recordNo, MProgressMonitor mon) throws EOFException, IOException {
        if (recordNo == this.position) {
            return;
        }
        if (recordNo > this.position && this.seekForward(recordNo, mon, 0, null) != recordNo) {
            throw new EOFException("Cannot seek beyond end of file.");
        }
        this.position = recordNo;
    }

    protected void seekVisitedRecord(int recordNo) throws IOException {
        this.position = recordNo;
    }

    public boolean isEndReached() {
        return this.source.isEndReached();
    }

    /**
     * Reports this wrapper's position; getRecordCountMax reports how far the wrapped source has
     * been read.
     */
    public int getRecordCount() {
        return this.position;
    }

    public int getRecordCountMax() {
        return this.source.getRecordCount();
    }

    public int estimateNumRecords() {
        return this.source.estimateNumRecords();
    }
}
