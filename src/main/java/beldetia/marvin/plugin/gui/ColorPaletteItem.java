/*
 * Single-choice parameter whose options are the built-in colour palettes. Each palette name serves
 * as both the stored value and the label. A palette is marked selected or default when its name
 * matches initialValue or defaultValue, ignoring case.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.ColorPaletteUtil;

public class ColorPaletteItem extends SingleSelectionItem {

    /**
     * Read once, when the class loads; every element is cast to String below.
     */
    private static final Object[] builtInPalettes = ColorPaletteUtil.getBuiltInPalettes();

    ColorPaletteItem(String key, String label, String initialValue, String defaultValue) {
        super(key, label, null);
        String paletteName;
        boolean selected, defaultSelected;
        Choice[] choices = new Choice[builtInPalettes.length];
        for (int i =0; i < builtInPalettes.length; i++) {
            paletteName = (String) builtInPalettes[i];
            // If no palette name matches, no choice starts selected.
            selected = paletteName.equalsIgnoreCase(initialValue);
            defaultSelected = paletteName.equalsIgnoreCase(defaultValue);
            choices[i] = new Choice(paletteName, paletteName, null, selected, defaultSelected);
        }
        setChoices(choices);
    }

}
