/*
 * Holds a native plugin instance handle; the three native methods forward navigation, status text
 * and window-object lookup.
 */
package com.apple.safari;

public class AppletHost {
    private long pluginInstance;
    public AppletHost(long pluginInstance) { 
    	this.pluginInstance = pluginInstance;
    }

	public native void showDocument(String url, String target);
	public native void showStatus(String status);
	public native long getWindowObjectInstance();

}
