/*
 * Starts the runtime in the tests' JVM as the example host does, and makes containers from a
 * tag's attributes. The tests' own code gets all permissions, as browser code on the boot class
 * path has, while applet code keeps only what its class loader grants it.
 */
package com.apple.safari;

import java.applet.Applet;
import java.io.File;
import java.lang.reflect.Method;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

class Browser {

	static final String PAGE = new File("target/page.html").toURI().toString();

	static void start() {
		// Loaded now: under the security manager, loading it would ask this policy again.
		final Class<?> appletLoader = AppletClassLoader.class;
		Policy.setPolicy(new Policy() {
			public boolean implies(ProtectionDomain domain, Permission permission) {
				return !appletLoader.isInstance(domain.getClassLoader());
			}
		});
		System.load(new File("target/libbrowser.so").getAbsolutePath());
		AppletFactory.initializeFactory();
	}

	/** attributes are the tag's name=value pairs. */
	static AppletContainer open(String document, String... attributes) {
		String[] names = new String[attributes.length];
		String[] values = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			names[i] = attributes[i].substring(0, attributes[i].indexOf('='));
			values[i] = attributes[i].substring(attributes[i].indexOf('=') + 1);
		}
		return AppletFactory.createAppletContainer(1, 1, document, names, values);
	}

	/** Calls the applet's public method as the page does. */
	static Object call(Applet applet, String name, Object... args) throws Exception {
		for (Method method : applet.getClass().getMethods()) {
			if (method.getName().equals(name))
				return LiveConnectDispatcher.dispatchMethod(method, applet, args);
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits up to five seconds for the applet's life cycle to reach the expected events. */
	static String events(Applet applet, String expected) throws Exception {
		String events = (String)call(applet, "events");
		for (int i = 0; i < 50 && !expected.equals(events); i++) {
			Thread.sleep(100);
			events = (String)call(applet, "events");
		}
		return events;
	}
}
