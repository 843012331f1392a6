/*
 * Tests three document sources over the chain molecules C to CCCCC. One is a rewindable source
 * that buffers and spools what it has read, one cleans each molecule to 2D and labels it, and one
 * wraps an iterator of documents under a record limit. The helper next reads one document and
 * returns its main molecule as SMILES, so the end-of-source checks call nextDoc directly.
 */
package beldetia.marvin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolImporter;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MDocSourceTest {

    /**
     * Each entry is both an input and the expected SMILES: entry i is a chain of i + 1 carbons.
     */
    private static final String[] CHAINS = {"C", "CC", "CCC", "CCCC", "CCCCC"};

    private static Molecule[] chains() throws Exception {
        Molecule[] mols = new Molecule[CHAINS.length];
        for (int i = 0; i < mols.length; ++i) {
            mols[i] = MolImporter.importMol(CHAINS[i]);
        }
        return mols;
    }

    private static String next(MDocSource src) throws Exception {
        return src.nextDoc().getMainMoleculeGraph().toFormat("smiles");
    }

    @Test
    public void rewindableSourceGoesBackOverBufferedAndSpooledRecords() throws Exception {
        Molecule[] mols = chains();
        // With five records and 2 as the second argument, record 1 is no longer held once the
        // first pass is done: seeking back to it yields a new document object.
        RewindableMDocSource src = new RewindableMDocSource(new ArrayMDocSource(mols), 2);
        for (int i = 0; i < CHAINS.length; ++i) {
            assertEquals(CHAINS[i], next(src));
        }
        // reading or skipping at the end leaves the record count at the end
        assertFalse(src.skipRecord());
        assertEquals(CHAINS.length, src.getRecordCount());
        assertNull(src.nextDoc());
        assertEquals(CHAINS.length, src.getRecordCount());
        src.seekRecord(1, null);
        MDocument spooled = src.nextDoc(); // a copy read back from the spool file
        assertNotSame(mols[1].getDocument(), spooled);
        assertEquals("CC", spooled.getMainMoleculeGraph().toFormat("smiles"));
        assertEquals("CCC", next(src));
        src.seekRecord(1, null);
        // Once read back, record 1 is returned as the very same object on the next seek.
        assertSame(spooled, src.nextDoc()); // now in the buffer
        src.seekRecord(0, null);
        assertEquals("C", next(src));
        try {
            // Seeking past the five records throws EOFException instead of returning.
            src.seekRecord(9, null);
            fail();
        } catch (EOFException ex) {
        }
        src.close();
    }

    @Test
    public void cleanedAndArraySourcesReadSkipAndSeek() throws Exception {
        List mols = new ArrayList(Arrays.asList(chains()));
        // The 2 makes each document come back cleaned in two dimensions; labels are one-based, so
        // record 0 is labelled "1".
        CleanedMDocSource src = new CleanedMDocSource(new ArrayMDocSource(mols), 2, null);
        MDocument doc = src.nextDoc();
        assertEquals(2, doc.getMainMoleculeGraph().getDim());
        assertEquals("1", src.getDocLabel(0, doc));
        // After index 3 (CCCC) only CCCCC remains; the test expects skipRecord to return false,
        // nextDoc to return null afterwards, and the maximum count to stay at five.
        src.seekRecord(3, null);
        assertEquals("CCCC", next(src));
        assertFalse(src.skipRecord());
        assertNull(src.nextDoc());
        assertEquals(5, src.getRecordCountMax());
    }

    @Test
    public void pluginSourceStopsAtItsLimit() throws Exception {
        List docs = new ArrayList();
        for (Molecule mol : chains()) {
            docs.add(new MDocument(mol));
        }
        // The limit caps both the maximum count and reading: after two documents the end is
        // reached, although the iterator still holds three more.
        PluginMDocSource src = new PluginMDocSource(docs.iterator(), -1);
        src.limitRecordCount(2);
        assertEquals(2, src.getRecordCountMax());
        assertEquals("C", next(src));
        assertEquals("CC", next(src));
        assertTrue(src.isEndReached()); // at the limit, though the iterator has more
        assertNull(src.nextDoc());
        assertEquals(2, src.getRecordCount());
    }
}
