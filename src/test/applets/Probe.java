/*
 * The tests' applet: records its life cycle and offers the tests the calls they make as applet
 * code.
 */
import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Applet the tests load by name, whose public methods they call the way the page would, and whose
 * life cycle they read back through events().
 */
public class Probe extends Applet {

	private static final long serialVersionUID = 1L;
	/**
	 * Collects one word per life-cycle step, so a full run reads "init Hi start stop destroy" when
	 * the greeting parameter is "Hi".
	 */
	private StringBuffer events = new StringBuffer();

	public void init() {
		events.append("init " + getParameter("greeting"));
		// The optional pause parameter, in milliseconds, holds init back so callers can be seen
		// waiting for it. A value that is not a number throws NumberFormatException out of init.
		if (getParameter("pause") != null) {
			try {
				Thread.sleep(Integer.parseInt(getParameter("pause")));
			} catch (InterruptedException e) {
			}
		}
	}

	public void start() {
		events.append(" start");
	}

	public void stop() {
		events.append(" stop");
	}

	public void destroy() {
		events.append(" destroy");
	}

	public String events() {
		return events.toString();
	}

	public int twice(int x) {
		return 2 * x;
	}

	public void fail() {
		throw new IllegalStateException("probe failed");
	}

	public Object page(String script) {
		return JSObject.getWindow(this).eval(script);
	}

	/**
	 * Class.forName resolves through Probe's own class loader, so the sandbox rules of that loader
	 * decide the outcome.
	 */
	public Class load(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	public void define(String packageName) {
		System.getSecurityManager().checkPackageDefinition(packageName);
	}
}
