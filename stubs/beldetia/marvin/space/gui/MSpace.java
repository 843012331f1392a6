/*
 * Stand-in for the host program's 3D viewer: only its main class, whose presence tells the
 * plugin code that the viewer is installed. See beldetia.marvin.space.MSpacePluginDisplay.
 */
package beldetia.marvin.space.gui;

/**
 * The 3D viewer's main class; nothing is drawn in 3D here.
 */
public class MSpace {
}
