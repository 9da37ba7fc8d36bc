/*
 * Gives each applet its view of the browser: navigation, status text and the page's window object
 * go through the AppletHost. The host is cleared by dispose, after which those calls do nothing or
 * return null. All registered applets share one static set, guarded by its own lock, so getApplet
 * and getApplets can find applets from other containers on the same document base. Streams that
 * applets hand each other are kept per document base in a static map under the same lock.
 */
package com.apple.safari;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class AppletContextImpl implements AppletContext {

	// Static so that get applets can search for and return applets from other containers with the same document base.
	static HashSet applets = new HashSet();
	// Document base -> (key -> stream), guarded by the applets lock.
	static HashMap streams = new HashMap();

	private Applet applet;
	private AppletHost host;

	public AppletContextImpl(Applet applet, AppletHost host) {
		this.applet = applet;
		this.host = host;
		synchronized (applets) {
			applets.add(applet);
		}
	}

	public void dispose() {
		synchronized (applets) {
			applets.remove(applet);
		}
		// After this, showDocument and showStatus do nothing and getWindow returns null.
		host = null; // Let GC collect the host.
	}

	/**
	 * Matches on the name parameter among applets that share this applet's document base. The
	 * first match in set order wins, so for duplicate names the choice is not fixed. Returns null
	 * if nothing matches.
	 */
	public Applet getApplet(String name) {
		synchronized (applets) {
			Iterator it = applets.iterator();
			while (it.hasNext()) {
				Applet a = (Applet)it.next();
				if (a.getDocumentBase().equals(applet.getDocumentBase())) {
					if (name.equals(a.getParameter("name"))) {
						return a;
					}
				}
			}
		}

		return null;
	}

	public Enumeration getApplets() {
		Vector appletsVector = new Vector();

		// The result is a copy built under the lock, so later registrations or removals do not
		// change it. It includes this applet while it is registered.
		synchronized (applets) {
			Iterator it = applets.iterator();
			while (it.hasNext()) {
				Applet a = (Applet)it.next();
				if (a.getDocumentBase().equals(applet.getDocumentBase())) {
					appletsVector.add(a);
				}
			}
		}

		return appletsVector.elements();
	}

	public AudioClip getAudioClip(URL url) {
		return new AppletAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	private HashMap pageStreams() {
		HashMap pageStreams = (HashMap)streams.get(applet.getDocumentBase());
		if (pageStreams == null) {
			pageStreams = new HashMap();
			streams.put(applet.getDocumentBase(), pageStreams);
		}
		return pageStreams;
	}

	public InputStream getStream(String key) {
		synchronized (applets) {
			return (InputStream)pageStreams().get(key);
		}
	}

	public Iterator getStreamKeys() {
		// A copy, so later changes do not break the caller's iteration.
		synchronized (applets) {
			return new Vector(pageStreams().keySet()).iterator();
		}
	}

	public void setStream(String key, InputStream stream) throws IOException {
		synchronized (applets) {
			if (stream == null) {
				pageStreams().remove(key);
			} else {
				pageStreams().put(key, stream);
			}
		}
	}

	public void showDocument(URL url) {
		// "_self" targets the frame that holds the applet.
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		if (host != null) {
			host.showDocument(url.toString(), target);
		}
	}

	public void showStatus(String status) {
		if (host != null) {
			host.showStatus(status);
		}
	}

	public netscape.javascript.JSObject getWindow() {
		if (host == null)
			return null;

		// The host returns a native handle, which is passed to JSObject.
		long windowObject = host.getWindowObjectInstance();

		return new JSObject(windowObject);
	}
	
}
