package beldetia.marvin.util;

/**
 * Describes the environment the code runs in.
 */
public class Environment {

    /** True when running as an applet; applets are not supported, so it is false. */
    public static final boolean APPLET = false;

    /** True when started through Java Web Start. */
    public static final boolean JAVAWEBSTART = System.getProperty("javawebstart.version") != null;

    /** True when a security manager restricts the code. */
    public static final boolean UNTRUSTED = System.getSecurityManager() != null;

    /** True when images may be copied to the system clipboard. */
    public static final boolean IMAGECOPY_ENABLED = !UNTRUSTED;

    /**
     * Tells whether the 3D viewer (MarvinSpace) is available.
     */
    public static boolean isMSpaceEnabled() {
        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
