/*
 * Supplies the AudioClip that the applet context's getAudioClip returns for each requested URL.
 * The JDK's own audio plays the clip; without a sound device, or when the URL can't be read, the
 * clip stays silent instead of throwing into the applet.
 */
package com.apple.safari;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

public class AppletAudioClip implements AudioClip {
    private AudioClip clip;

    public AppletAudioClip(URL url) {
		try {
			clip = Applet.newAudioClip(url);
		} catch (Exception e) {
		}
    }

	public void loop() {
		try {
			clip.loop();
		} catch (Exception e) {
		}
	}

	public void play() {
		try {
			clip.play();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			clip.stop();
		} catch (Exception e) {
		}
	}
}
