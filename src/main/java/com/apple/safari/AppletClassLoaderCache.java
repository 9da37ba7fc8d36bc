/*
 * Shares one class loader among all applets whose codebase and trimmed archive list match, keyed
 * by a string built from both. getClassLoader either adds a reference to an existing loader or
 * takes back a released loader with the same key, or builds a new one with its own thread group and
 * app context. releaseClassLoader drops a reference and, once none remain, moves the loader from the
 * map to the released loaders: at most MaximumReleaseLoaders are kept, the oldest disposed first,
 * and all are disposed ReleasedLoadersTimeout seconds after the last release. Both methods hold the
 * map lock, so lookup, creation and removal never interleave.
 */
package com.apple.safari;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class AppletClassLoaderCache {

	private static HashMap loaders = new HashMap();
	private static final int MaximumReleaseLoaders = 2;
	private static LinkedList releasedLoaders = new LinkedList();
	private static Timer releasedLoadersReaper = null;
	private static final int ReleasedLoadersTimeout = 60;
	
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

			synchronized (releasedLoaders) {
				ListIterator it = releasedLoaders.listIterator();
				while (it.hasNext()) {
					loader = (AppletClassLoader)it.next();
					if (loader.getKeyString().equals(key)) {
						loaders.put(key, loader);
						loader.ref();
						it.remove();

						if (releasedLoaders.isEmpty()) {
							releasedLoadersReaper.cancel();
							releasedLoadersReaper = null;
						}

						return loader;
					}
				}
			}

			try {
				URL[] urls = new URL[archivesArray.length + 1];

				for (int i=0; i<archivesArray.length; i++) {
					// Archive names resolve relative to the codebase, which comes last in the
					// search path.
					urls[i] = new URL(codebase, archivesArray[i]);
				}
				urls[urls.length - 1] = codebase;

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
				// An archive name cannot form a valid URL.
				e.printStackTrace();
				return null;
			}
		}
	}
		
	public static void releaseClassLoader(AppletClassLoader loader) {
		synchronized (loaders) {
			if (loader.deref() > 0) {
				return;
			}

			synchronized (releasedLoaders) {
				if (releasedLoadersReaper != null) {
					releasedLoadersReaper.cancel();
				}
				releasedLoadersReaper = new Timer(true);
				releasedLoadersReaper.schedule(new TimerTask() {
					public void run() {
						synchronized (releasedLoaders) {
							ListIterator it = releasedLoaders.listIterator();
							while (it.hasNext()) {
								AppletClassLoader loader = (AppletClassLoader)it.next();
								loader.dispose();
								it.remove();
							}
						}
					}
				}, ReleasedLoadersTimeout * 1000);

				releasedLoaders.add(loader);
				if (releasedLoaders.size() > MaximumReleaseLoaders) {
					AppletClassLoader releasedLoader = (AppletClassLoader)releasedLoaders.removeFirst();
					releasedLoader.dispose();
				}
			}

			loaders.remove(loader.getKeyString());
		}
	}
	
}
