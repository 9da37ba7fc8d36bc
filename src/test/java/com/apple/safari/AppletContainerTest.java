/*
 * The runtime's jobs as the browser drives them: AppletFactory, then AppletContainer, then the
 * tests' Probe applet, with the native stand-in and the page between applet and browser.
 */
package com.apple.safari;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import browser.Page;

public class AppletContainerTest {

	/**
	 * Browser.start installs the policy, loads the native library and initializes the factory once
	 * for every test in the class.
	 */
	@BeforeClass
	public static void start() {
		Browser.start();
	}

	@Test
	public void loadsAndRunsTheAppletOfTheTag() throws Exception {
		// Each attribute is a name=value string. code=Probe.class is expected to load the class
		// Probe.
		AppletContainer container = Browser.open(Browser.PAGE, "code=Probe.class", "codebase=applets", "archive=probe.jar", "greeting=Hi");
		Applet applet = container.getApplet();
		assertEquals("Probe", applet.getClass().getName());
		// Browser.events polls because the life cycle runs apart from this thread.
		assertEquals("init Hi start", Browser.events(applet, "init Hi start"));
		assertTrue(container.isActive());
		container.destroyApplet();
	}

	@Test
	public void getAppletWakesEveryCallerWaitingForInit() throws Exception {
		// pause=500 keeps init busy for half a second, so both callers block in getApplet until
		// init ends.
		AppletContainer container = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes", "pause=500");
		// Daemon threads keep a caller that hangs from holding the JVM open. join(5000) then fails
		// the test if either caller is still blocked.
		Thread[] callers = { new Thread(container::getApplet), new Thread(container::getApplet) };
		for (Thread caller : callers) {
			caller.setDaemon(true);
			caller.start();
		}
		for (Thread caller : callers) {
			caller.join(5000);
			assertFalse(caller.isAlive());
		}
		container.destroyApplet();
	}

	@Test
	public void unknownClassEndsInError() {
		AppletContainer container = Browser.open(Browser.PAGE, "code=NoSuchApplet", "codebase=applets", "archive=probe.jar");
		// A class that cannot be found yields a null applet rather than an exception.
		assertNull(container.getApplet());
		container.destroyApplet();
	}

	@Test
	public void classidJavaNameComesBeforeCode() throws Exception {
		// A java: classid names the class ahead of code. An empty classid falls back to code.
		AppletContainer byClassid = Browser.open(Browser.PAGE, "classid=java:Probe.class", "code=NoSuchApplet", "codebase=applets/classes");
		AppletContainer emptyClassid = Browser.open(Browser.PAGE, "classid=java:", "code=Probe.class", "codebase=applets/classes");
		assertEquals("Probe", byClassid.getApplet().getClass().getName());
		assertEquals("Probe", emptyClassid.getApplet().getClass().getName());
		byClassid.destroyApplet();
		emptyClassid.destroyApplet();
	}

	@Test
	public void codebaseIsADirectoryOfTheDocument() throws Exception {
		// A codebase without a trailing slash is taken as a directory: with the page at
		// target/page.html, applets/classes becomes target/applets/classes/. With no codebase, the
		// document's own directory applets/classes/ gives the same base.
		AppletContainer noSlash = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes");
		AppletContainer noCodebase = Browser.open(new URL(new URL(Browser.PAGE), "applets/classes/page.html").toString(), "code=Probe");
		assertEquals(new URL(new URL(Browser.PAGE), "applets/classes/"), noSlash.getCodeBase());
		assertEquals(noSlash.getCodeBase(), noCodebase.getCodeBase());
		assertNotNull(noSlash.getApplet());
		assertNotNull(noCodebase.getApplet());
		noSlash.destroyApplet();
		noCodebase.destroyApplet();
	}

	@Test
	public void embeddedFrameIsSizedAndActivated() throws Exception {
		AppletContainer container = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes");
		Applet applet = container.getApplet();
		container.setEmbeddedFrameSize(320, 240);
		container.activateEmbeddedFrame();
		Frame frame = (Frame)container.getParent();
		// Activation completes asynchronously, so the test polls, then runs an empty task through
		// the event queue so pending layout is done before sizes are read.
		for (int i = 0; i < 50 && !frame.isActive(); i++)
			Thread.sleep(100);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		// The applet is expected to fill the container.
		assertEquals(container.getSize(), applet.getSize());
		assertTrue(frame.isActive());
		container.destroyApplet();
	}

	@Test
	public void destroyStopsDestroysAndReleases() throws Exception {
		AppletContainer container = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes", "greeting=Bye");
		AppletContainer other = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes");
		Applet applet = container.getApplet();
		Browser.events(applet, "init Bye start");
		AppletClassLoader loader = (AppletClassLoader)applet.getClass().getClassLoader();
		// A ref followed by a deref leaves the count unchanged and returns the current number of
		// users.
		loader.ref();
		int users = loader.deref();
		other.destroyApplet();
		container.destroyApplet();
		assertEquals("init Bye start stop destroy", Browser.events(applet, "init Bye start stop destroy"));
		// A destroyed applet no longer appears in its context's list of applets.
		assertFalse(Collections.list(applet.getAppletContext().getApplets()).contains(applet));
		// Both containers let the shared loader go.
		Thread.sleep(200);
		loader.ref();
		// Both containers use the same codebase and no archive, so they share one loader and its
		// count falls by two.
		assertEquals(users - 2, loader.deref());
	}

	@Test
	public void contextReachesTheBrowserAndAppletsOfTheSamePage() throws Exception {
		String page = new URL(new URL(Browser.PAGE), "context.html").toString();
		String otherPage = new URL(new URL(Browser.PAGE), "other.html").toString();
		AppletContainer a = Browser.open(page, "code=Probe", "codebase=applets/classes", "name=a");
		AppletContainer b = Browser.open(page, "code=Probe", "codebase=applets/classes", "name=b");
		AppletContainer c = Browser.open(otherPage, "code=Probe", "codebase=applets/classes", "name=c");
		AppletContext context = a.getApplet().getAppletContext();

		// Applets are found by name only on the same document: c lives on another page, so only a
		// and b count.
		assertSame(b.getApplet(), context.getApplet("b"));
		assertNull(context.getApplet("c"));
		assertEquals(2, Collections.list(context.getApplets()).size());

		InputStream stream = new ByteArrayInputStream(new byte[0]);
		// Streams are kept per page: b sees the key, c does not, and setting null removes it.
		context.setStream("key", stream);
		assertSame(stream, b.getApplet().getAppletContext().getStream("key"));
		assertNull(c.getApplet().getAppletContext().getStream("key"));
		assertEquals("key", context.getStreamKeys().next());
		context.setStream("key", null);
		assertFalse(context.getStreamKeys().hasNext());

		// Status and navigation requests end up on standard output, so it is captured here and
		// restored in finally even if a call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			context.showStatus("ready");
			context.showDocument(new URL(otherPage), "_blank");
		} finally {
			System.setOut(out);
		}
		assertEquals("status: ready\nshowDocument " + new URL(otherPage) + " _blank\n", printed.toString());
		a.destroyApplet();
		b.destroyApplet();
		c.destroyApplet();
	}

	@Test
	public void appletScriptsThePage() throws Exception {
		AppletContainer container = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes");
		Applet applet = container.getApplet();
		// The script runs through Probe.page in the window's scope, so site stays a global that
		// getMember can read below.
		assertEquals("page", Browser.call(applet, "page", "var site = {name: 'page', list: [1, 2]}; site.name"));

		netscape.javascript.JSObject window = netscape.javascript.JSObject.getWindow(applet);
		netscape.javascript.JSObject site = (netscape.javascript.JSObject)window.getMember("site");
		netscape.javascript.JSObject list = (netscape.javascript.JSObject)site.getMember("list");
		// Script numbers arrive as a Number, so the slot is compared through intValue.
		assertEquals(2, ((Number)list.getSlot(1)).intValue());
		list.setSlot(0, "first");
		list.call("push", new Object[] { site });
		// After setSlot and push the array holds "first", 2 and site, joined by toString as
		// "first,2,[object Object]".
		assertEquals("first,2,[object Object]", list.toString());
		window.setMember("copy", site);
		// A JSObject handed back to the page becomes the same script object, so identity holds.
		assertEquals(Boolean.TRUE, window.eval("copy === site"));
		window.removeMember("copy");
		// A removed member reads as undefined, which arrives as null.
		assertNull(window.getMember("copy"));
		try {
			// Reading a property of an undefined name is a script error, which surfaces as
			// JSException with the script's message.
			window.eval("copy.name");
			fail();
		} catch (netscape.javascript.JSException e) {
			assertTrue(e.getMessage().contains("copy"));
		}
		container.destroyApplet();
	}

	@Test
	public void pageCallsTheApplet() throws Exception {
		AppletContainer container = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes");
		Applet applet = container.getApplet();
		Page.expose("probe", applet);
		// document.probe.twice(21) reaches Probe.twice, returning 2 * 21 = 42 as a script number.
		assertEquals(42, ((Number)Page.eval(Page.windowObject(), "document.probe.twice(21)")).intValue());
		try {
			// An exception thrown inside the applet reaches the caller wrapped in
			// InvocationTargetException, with the original as its cause.
			Browser.call(applet, "fail");
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("probe failed", e.getCause().getMessage());
		}
		container.destroyApplet();
	}

	@Test
	public void sandboxKeepsAppletCodeFromTheRuntime() throws Exception {
		AppletContainer container = Browser.open(Browser.PAGE, "code=Probe", "codebase=applets/classes");
		Applet applet = container.getApplet();
		// Applet code may neither load the runtime's own classes or sun.awt nor define classes in
		// a java package. Each attempt must fail with SecurityException.
		String[][] calls = { { "load", "com.apple.safari.AppletFactory" }, { "load", "sun.awt.AppContext" }, { "define", "java.extra" } };
		for (String[] call : calls) {
			try {
				Browser.call(applet, call[0], call[1]);
				fail(call[1]);
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof SecurityException);
			}
		}
		// Core classes remain loadable from applet code.
		assertSame(String.class, Browser.call(applet, "load", "java.lang.String"));
		// The same checks pass for test code, since Browser's policy grants everything to any
		// domain not loaded by an applet loader.
		System.getSecurityManager().checkPackageAccess("com.apple.safari");
		System.getSecurityManager().checkPackageDefinition("java.extra");
		container.destroyApplet();
	}
}
