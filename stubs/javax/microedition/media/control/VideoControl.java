/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, which
 * MicroEmulator 2.0.4 lacks: the members CameraScreen calls plus the constants. Implemented by
 * javax.microedition.media.CameraPlayer (stubs/).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Has no JSR-135 display size methods.
 */
public interface VideoControl extends Control {
   int USE_GUI_PRIMITIVE = 0;
   int USE_DIRECT_VIDEO = 1;

   Object initDisplayMode(int mode, Object arg);

   void setDisplayFullScreen(boolean fullScreen) throws MediaException;

   void setVisible(boolean visible);

   byte[] getSnapshot(String imageType) throws MediaException;
}
