/*
 * Supplies the AudioClip that the applet context's getAudioClip returns for each requested URL.
 */
package com.apple.safari;

import java.applet.AudioClip;
import java.net.URL;

public class AppletAudioClip implements AudioClip {
    public AppletAudioClip(URL url) {

    }

	public void loop() {

	}

	public void play() {

	}

	public void stop() {

	}
}
