/*
 * The example applet: shows its parameters, asks the browser for a status text and a document,
 * finds itself by name, evaluates and reads the page's JavaScript, and has a method the page calls.
 */
import java.applet.Applet;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSObject;

public class Hello extends Applet {

	private static final long serialVersionUID = 1L;

	public void init() {
		add(new Label(getParameter("greeting") + " from " + getParameter("name") + ", "
				+ getParameter("width") + "x" + getParameter("height")));
		getAppletContext().showStatus("Hello applet ready");
		try {
			getAppletContext().showDocument(new URL(getDocumentBase(), "next.html"), "_blank");
		} catch (MalformedURLException e) {
		}
		System.out.println("getApplet(" + getParameter("name") + ") is this applet: "
				+ (getAppletContext().getApplet(getParameter("name")) == this));
		System.out.println("the page computes 6 * 7 = " + JSObject.getWindow(this).eval("6 * 7"));
	}

	/** Called by the page; reads the page's visitor. */
	public String greet() {
		return getParameter("greeting") + ", " + JSObject.getWindow(this).getMember("visitor");
	}

	public void stop() {
		System.out.println("Hello applet stopped");
	}

	public void destroy() {
		System.out.println("Hello applet destroyed");
	}
}
