/*
 * The rules of the shared class loaders: the key, the search path, taking a released loader back
 * and disposing the oldest released one.
 */
package com.apple.safari;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

import sun.awt.AppContext;

public class AppletClassLoaderCacheTest {

	private static final String CODEBASE = "file:/codebase/";

	/**
	 * AppContext.getAppContext answers for the calling thread's group, so a thread started in the
	 * loader's group reports the loader's context. join makes the array write visible before it is
	 * read.
	 */
	private static AppContext appContextOf(AppletClassLoader loader) throws Exception {
		final AppContext[] appContext = new AppContext[1];
		Thread thread = new Thread(loader.getThreadGroup(), () -> appContext[0] = AppContext.getAppContext());
		thread.start();
		thread.join();
		return appContext[0];
	}

	@Test
	public void sameCodebaseAndArchivesShareOneLoader() throws Exception {
		URL codebase = new URL(CODEBASE + "shared/");
		AppletClassLoader loader = AppletClassLoaderCache.getClassLoader(codebase, "a.jar,b.jar");
		// Spaces around each archive name are ignored for the key, while a different archive list
		// gets a loader of its own.
		assertSame(loader, AppletClassLoaderCache.getClassLoader(codebase, " a.jar, b.jar "));
		assertNotSame(loader, AppletClassLoaderCache.getClassLoader(codebase, "a.jar"));
		// The search path lists the archives in tag order, then the codebase itself.
		assertArrayEquals(new URL[] { new URL(codebase, "a.jar"), new URL(codebase, "b.jar"), codebase }, loader.getURLs());
	}

	@Test
	public void releasedLoaderIsTakenBackUntilTwoNewerAreReleased() throws Exception {
		AppletClassLoader first = AppletClassLoaderCache.getClassLoader(new URL(CODEBASE + "1/"), null);
		AppContext firstContext = appContextOf(first);
		AppletClassLoaderCache.releaseClassLoader(first);
		assertSame(first, AppletClassLoaderCache.getClassLoader(new URL(CODEBASE + "1/"), null));
		AppletClassLoaderCache.releaseClassLoader(first);

		// After releasing loaders 2 and 3, loader 1 is still alive after the first of them and
		// disposed after the second.
		AppletClassLoaderCache.releaseClassLoader(AppletClassLoaderCache.getClassLoader(new URL(CODEBASE + "2/"), null));
		assertFalse(firstContext.isDisposed());
		AppletClassLoaderCache.releaseClassLoader(AppletClassLoaderCache.getClassLoader(new URL(CODEBASE + "3/"), null));
		// Disposal is awaited by polling for up to five seconds, 50 times 100 ms.
		for (int i = 0; i < 50 && !firstContext.isDisposed(); i++)
			Thread.sleep(100);
		assertTrue(firstContext.isDisposed());
		// A disposed loader is not reused, so the same codebase builds a new one.
		assertNotSame(first, AppletClassLoaderCache.getClassLoader(new URL(CODEBASE + "1/"), null));
	}
}
