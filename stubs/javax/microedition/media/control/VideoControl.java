/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl interface, which no package served here holds.
 * Only the members that VideoPlayerCanvas calls. At run time MicroEmulator makes no video player,
 * so nothing implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends javax.microedition.media.Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayLocation(int x, int y);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);
}
