/*
 * Shares one class loader among all applets whose codebase and trimmed archive list match, keyed
 * by a string built from both. getClassLoader either adds a reference to an existing loader or
 * builds a new one with its own thread group and app context. releaseClassLoader drops a reference
 * and removes the entry once none remain. Both methods hold the map lock, so lookup, creation and
 * removal never interleave.
 */
package com.apple.safari;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AppletClassLoaderCache {

	private static HashMap loaders = new HashMap();
	
	public static AppletClassLoader getClassLoader(URL codebase, String archives) {
		
		String[] archivesArray;
		if (archives != null) {
			archivesArray = archives.split(",");
		}
		else {
			archivesArray = new String[0];
		}
		
		// Example: archives " a.jar, b.jar" append ",a.jar,b.jar" to the codebase text, so spacing
		// differences still give the same key.
		String key = codebase.toString();
		for (int i = 0; i < archivesArray.length; i++) {
			archivesArray[i] = archivesArray[i].trim();
			key += "," + archivesArray[i];
		}
		
		synchronized (loaders) {
			AppletClassLoader loader = (AppletClassLoader)loaders.get(key);
			
			if (loader != null) {
				loader.ref();
				return loader;
			}

			try {
				URL[] urls = new URL[archivesArray.length + 1];

				urls[0] = codebase;

				for (int i=1; i<urls.length; i++) {
					// Archive names resolve relative to the codebase, which stays first in the
					// search path.
					urls[i] = new URL(codebase, archivesArray[i-1]);
				}

				ThreadGroup threadGroup = new ThreadGroup(key + "-thread-group");
				
				loader = new AppletClassLoader(urls, threadGroup, key);
				
				loaders.put(key, loader);

				AppContextSetterThread appContextSetterThread = new AppContextSetterThread(threadGroup);
				appContextSetterThread.start();
				// The new loader is already in the map here, and the map lock is held until its
				// context is set, so no other caller can get it without one.
				appContextSetterThread.waitOnObject();
				loader.setAppContext(appContextSetterThread.getAppContext());

				loader.ref();

				return loader;
			}
			catch (MalformedURLException e) {
				// TODO: Tell user that the applet could not be loaded!
			}
		}
		// Reached when an archive name cannot form a valid URL.
		return null;
	}
		
	public static void releaseClassLoader(AppletClassLoader loader) {
		synchronized (loaders) {
			if (loader.deref() == 0) {
				loaders.remove(loader.getKeyString());
			}
		}
	}
	
}
