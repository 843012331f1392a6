package beldetia.marvin.util;

import beldetia.struc.Molecule;
import beldetia.util.IntRange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

/**
 * Loads molecules from an iterator and fuses those whose place is in the range into one molecule.
 */
public class MolFragLoader {

    private IntRange range = null;
    private Iterator iterator = null;

    public void setRange(IntRange range) {
        this.range = range;
    }

    public void setIterator(Iterator iterator) {
        this.iterator = iterator;
    }

    /**
     * Fuses the molecules in the range, counted from 1, into one molecule.
     */
    public Molecule loadFrags() throws IOException {
        Molecule result = new Molecule();
        try {
            for (int i = 1; iterator.hasNext() && (range == null || i <= range.getMax()); ++i) {
                Molecule mol = (Molecule)iterator.next();
                if (range == null || range.contains(i)) {
                    result.fuse(mol);
                    if (result.getDim() == 0) {
                        result.setDim(mol.getDim());
                    }
                }
            }
        } catch (UncheckedIOException ex) {
            throw ex.getCause();
        }
        return result;
    }
}
