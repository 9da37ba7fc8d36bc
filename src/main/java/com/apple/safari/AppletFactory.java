/*
 * initializeFactory routes output to a console window when the com.apple.safari.showConsole
 * property is set, and then installs AppletSecurityManager. createAppletContainer builds one
 * container per applet and turns any exception into a printed stack trace and a null result.
 */
package com.apple.safari;

public class AppletFactory {

	public static void initializeFactory() {
		if (System.getProperty("com.apple.safari.showConsole") != null) {
            ConsoleOutputStream.initializeStream();
        }

		AppletSecurityManager securityManager = new AppletSecurityManager();
		System.setSecurityManager(securityManager);		
	}
	
	public static AppletContainer createAppletContainer(long parentWnd, long pluginInstance,
			String documentURLString, String[] paramNames, String[] paramValues) {
	   
		try {
			return new AppletContainer(parentWnd, pluginInstance, documentURLString, paramNames, paramValues);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
