/*
 * Stand-in for the Windows JDK's embedded frame, which wraps a browser window handle. Here it is
 * a plain top-level Frame: a handle other than 0 shows it, and synthesizeWindowActivation really
 * activates it.
 */
package sun.awt.windows;

import java.awt.Frame;

public class WEmbeddedFrame extends Frame {

	private static final long serialVersionUID = 1L;

	public WEmbeddedFrame(long handle) {
		super("Embedded frame " + handle);
		if (handle != 0) {
			setVisible(true);
		}
	}

	public void synthesizeWindowActivation(boolean doActivate) {
		if (doActivate) {
			toFront();
			requestFocus();
		}
	}
}
