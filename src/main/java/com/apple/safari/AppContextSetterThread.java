/*
 * The class loader cache starts this thread and then blocks in waitOnObject, so each new class loader
 * receives its context before getClassLoader returns it. waitObject guards appContext between the
 * two threads.
 */
package com.apple.safari;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

// Creates a new app context from inside the given thread group and
// hands it back to the thread waiting in waitOnObject().
class AppContextSetterThread extends Thread {
    private Object waitObject = new Object(); // For synchronizing
    private AppContext appContext;

    public void waitOnObject() { 
    	synchronized(waitObject) {
    		// Loop so a context created before we got here is not missed, and so an interrupt
    		// does not end the wait before appContext is set.
    		while (appContext == null) {
    			try {
    				waitObject.wait();
    			} catch (InterruptedException e) {
    			}
    		}
    	}
	}

    public AppContextSetterThread(ThreadGroup threadGroup) {
    	super(threadGroup, "AppContextSetter");
    }

	public void run() {    	
    	synchronized(waitObject) {
    		// This runs on this thread, whose group was fixed in the constructor, so the new
    		// context is created from inside that group.
    		appContext = SunToolkit.createNewAppContext();
    		waitObject.notifyAll();
    	}
    }
    
    
    public AppContext getAppContext() {
    	return appContext;
    }
}
