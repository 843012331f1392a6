/*
 * Wraps text or an image in a Transferable and passes it to the AWT system clipboard.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts text and images on the system clipboard.
 */
public class ClipboardHandler {

    public static void putStringToClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        // The selection is also given as the clipboard owner, so it is the object notified when
        // other contents replace it.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    public static void putImageToClipboard(final Image image) {
        // This transferable offers only imageFlavor, and any other flavor requested is refused
        // with UnsupportedFlavorException.
        Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        };
        // A null owner means nothing is notified when this image is replaced on the clipboard.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }
}
