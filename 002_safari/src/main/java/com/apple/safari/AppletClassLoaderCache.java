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
		String[] archivesArray = null;
		if (archives != null)
			archivesArray = archives.split(",");
		else
			archivesArray = new String[0];

		String key = codebase.toString();
		for (int i = 0; i < archivesArray.length; i++) {
			archivesArray[i] = archivesArray[i].trim();
			key = key + "," + archivesArray[i];
		}

		synchronized (loaders) {
			AppletClassLoader loader = (AppletClassLoader) loaders.get(key);
			if (loader != null) {
				loader.ref();
				return loader;
			}

			synchronized (releasedLoaders) {
				ListIterator it = releasedLoaders.listIterator();
				while (it.hasNext()) {
					loader = (AppletClassLoader) it.next();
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
				for (int i = 0; i < archivesArray.length; i++) {
					urls[i] = new URL(codebase, archivesArray[i]);
				}
				urls[urls.length - 1] = codebase;

				ThreadGroup threadGroup = new ThreadGroup(key + "-thread-group");

				loader = new AppletClassLoader(urls, threadGroup, key);
				loaders.put(key, loader);

				AppContextSetterThread thread = new AppContextSetterThread(
						threadGroup);
				thread.start();
				thread.waitOnObject();
				loader.setAppContext(thread.getAppContext());
				loader.ref();

				return loader;
			} catch (MalformedURLException e) {
				return null;
			}
		}
	}

	public static void releaseClassLoader(AppletClassLoader loader) {
		synchronized (loaders) {
			if (loader.deref() > 0)
				return;

			synchronized (releasedLoaders) {
				if (releasedLoadersReaper != null)
					releasedLoadersReaper.cancel();
				releasedLoadersReaper = new Timer(true);
				releasedLoadersReaper.schedule(new TimerTask() {
					public void run() {
						synchronized (releasedLoaders) {
							ListIterator it = releasedLoaders.listIterator();
							while (it.hasNext()) {
								AppletClassLoader loader = (AppletClassLoader) it
										.next();
								loader.dispose();
								it.remove();
							}
						}
					}
				}, ReleasedLoadersTimeout * 1000);

				releasedLoaders.add(loader);
				if (releasedLoaders.size() > MaximumReleaseLoaders) {
					AppletClassLoader releasedLoader = (AppletClassLoader) releasedLoaders
							.removeFirst();
					releasedLoader.dispose();
				}
			}

			loaders.remove(loader.getKeyString());
		}
	}
}
