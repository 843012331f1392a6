package beldetia.marvin.example;

import beldetia.marvin.calculations.MultipleMoleculeDisplay;

/**
 * Shows the fragments of the fragment plugin, cleaned in 2D, in a molecules dialog.
 */
public class FragmentDisplay extends MultipleMoleculeDisplay {

    protected boolean isCleanNeeded() {
        return true;
    }

    protected int getViewDim() {
        return 2;
    }
}
