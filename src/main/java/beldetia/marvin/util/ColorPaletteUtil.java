package beldetia.marvin.util;

/**
 * Color palettes for coloring atoms by their result values.
 */
public class ColorPaletteUtil {

    private static final String[] BUILT_IN_PALETTES = {"Red to Blue", "Blue to Red", "Rainbow", "Grayscale"};

    /**
     * Returns the names of the built-in palettes.
     */
    public static Object[] getBuiltInPalettes() {
        return (Object[])BUILT_IN_PALETTES.clone();
    }
}
