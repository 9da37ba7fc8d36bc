/*
 * A URL class loader shared by applets with the same codebase and archives, which also holds their
 * thread group, cache key and AWT app context. ref and deref count the users; dispose disposes the
 * app context on a new thread once the cache lets the loader go.
 */
package com.apple.safari;

import java.net.URL;
import java.net.URLClassLoader;

import sun.awt.AppContext;

public class AppletClassLoader extends URLClassLoader {
    private ThreadGroup threadGroup;
    private String keyString;
    private AppContext appContext;
    private int refCount;

    public AppletClassLoader(URL[] codebase, ThreadGroup threadGroup, String keyString) {
        super(codebase);
        this.threadGroup = threadGroup;
        this.keyString = keyString;
    }

	public ThreadGroup getThreadGroup() {
    	return threadGroup;
    }

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}
	
	public String getKeyString() {
		return keyString;
	}

	public synchronized void ref() {
		refCount++;
	}

	public void dispose() {
		new Thread(new Runnable() {
			public void run() {
				appContext.dispose();
			}
		}).start();
	}

	public synchronized int deref() {
		refCount--;
		return refCount;
	}
}
