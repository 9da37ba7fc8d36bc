/*
 * Hosts one applet inside a native browser window: an embedded AWT frame wraps the given parent
 * window handle, and this panel fills it. The constructor parses the page parameters, gets a
 * shared class loader and starts a main thread in that loader's thread group. That thread handles
 * integer events from eventQueue one at a time. The events move the applet through load, init,
 * start, stop and destroy, with each handler queuing the next step and any failure queuing an
 * error event. Other threads only post events or wait: getApplet blocks until init finishes or an
 * error occurs, and destroyApplet tears down from a separate thread.
 */
package com.apple.safari;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import sun.awt.windows.WEmbeddedFrame;

public class AppletContainer extends Panel implements AppletStub, Runnable {
	
	private static final long serialVersionUID = 1L;
	private WEmbeddedFrame embeddedFrame;

	private HashMap paramMap;
	private URL documentBase;
	private URL codeBase;
	private String className;

	/**
	 * Runs the event loop in run(), and is created inside the class loader's thread group.
	 */
	private Thread mainThread;

	private AppletClassLoader classLoader;
	
	/**
	 * Holds event codes as Integers, and is also the monitor that run waits on and addEvent
	 * notifies.
	 */
	private LinkedList eventQueue;

	private Applet applet;
	/**
	 * The last lifecycle stage reached, one of the APPLET_ constants. It starts at APPLET_EMPTY
	 * (0), and paint reads it to choose an image.
	 */
	private int appletState;

	/**
	 * Non-null only while the class is being loaded. destroyApplet checks it to choose between
	 * interrupting the load and queuing a stop.
	 */
	private Thread loadThread;

	protected Class appletClass;

	private boolean isAppletActive;
	
	private Image loadingImage, errorImage;
	
	private AppletContextImpl appletContext;
	
	private AppletHost host;
	
	/**
	 * Set once init succeeds or an error is handled, which releases callers blocked in getApplet.
	 */
	private boolean hasApplet;
	private Object hasAppletLock = new Object();  // For when we're waiting for applet to be loaded.
	
	/**
	 * Event codes for the queue. appletState takes the same values, with APPLET_EMPTY as its
	 * initial 0.
	 */
	public static final int APPLET_EMPTY = 0;
	public static final int APPLET_LOAD = 1;
	public static final int APPLET_INIT = 2;
	public static final int APPLET_START = 3;
	public static final int APPLET_STOP = 4;
	public static final int APPLET_DESTROY = 5;
	public static final int APPLET_ERROR = 6;
	
	/**
	 * Order matters: the frame must exist before this panel is added to it, and the parameters
	 * must be parsed before codeBase, the archive list and className feed the class loader and the
	 * thread name. If getting the loader throws, the exception is printed and the main thread is
	 * not started, so the queued APPLET_LOAD stays unhandled; the container shows the error and
	 * getApplet returns null.
	 */
	public AppletContainer(long parentWnd, long pluginInstance,
						   String documentURLString, String[] paramNames, String[] paramValues) {
		
		createEmbeddedFrame(parentWnd);
		
		host = new AppletHost(pluginInstance);

		setLayout(new BorderLayout());
		embeddedFrame.add(this, BorderLayout.CENTER);
		setVisible(true);
		repaint();
		
		addParameters(documentURLString, paramNames, paramValues);
		
		eventQueue = new LinkedList();
		
		try {
			classLoader = AppletClassLoaderCache.getClassLoader(codeBase, (String)paramMap.get("archive"));
			mainThread = new Thread(classLoader.getThreadGroup(), this, className + "-thread");
			mainThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			appletState = APPLET_ERROR;
			hasApplet = true;
		}
			
		addEvent(APPLET_LOAD);  // Start loading of applet class.
	}

	/**
	 * Builds embeddedFrame on the AWT event thread and blocks until that finishes, since the
	 * constructor uses the frame right afterwards. Construction failures are printed and leave
	 * embeddedFrame null.
	 */
	private void createEmbeddedFrame(final long parentWnd) {
		
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					Constructor frameConstructor = null;

					// Figure out which constructor we're going to use:
					// prefer the one taking a long, fall back to the one taking an int.
					try {
						frameConstructor = WEmbeddedFrame.class.getConstructor(new Class[] { Long.TYPE });
					} catch (NoSuchMethodException e) {
					}
					if (frameConstructor == null) {
						try {
							frameConstructor = WEmbeddedFrame.class.getConstructor(new Class[] { Integer.TYPE });
						} catch (NoSuchMethodException e1) {
						}
					}

					try {
						// The argument is boxed to the type of the constructor that was found.
						Object handle = frameConstructor.getParameterTypes()[0] == Integer.TYPE ? (Object)new Integer((int)parentWnd) : new Long(parentWnd);
						embeddedFrame = (WEmbeddedFrame)frameConstructor.newInstance(new Object[] { handle });
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads both placeholder images only once, under the instance lock, and waits on a
	 * MediaTracker so their sizes are known when paint centers them.
	 */
	synchronized void loadImages() {
		if (loadingImage != null) {
			// Images been loaded.
			return;
		}

		MediaTracker mediaTracker = new MediaTracker(this);

		loadingImage = Toolkit.getDefaultToolkit().createImage(getClass().getResource("/CoffeeCup.png"));
		mediaTracker.addImage(loadingImage, 0);

		errorImage = Toolkit.getDefaultToolkit().createImage(getClass().getResource("/CoffeeCupError.png"));
		mediaTracker.addImage(errorImage, 1);

		try {
			mediaTracker.waitForAll();
		} catch (InterruptedException e) {
		}
	}

	/** Adds event to event queue, safe for multi-threaded access. */
	private void addEvent(int eventCode) {
		synchronized (eventQueue) {
			eventQueue.add(new Integer(eventCode));
			// Wakes the main thread if it is waiting on an empty queue.
			eventQueue.notifyAll();
		}
	}

	/**
	 * Keys are lowercased so that getParameter can match them regardless of case, and a later
	 * duplicate name overwrites an earlier one. paramValues must be at least as long as
	 * paramNames.
	 */
	private void addParameters(String documentURLString, String[] paramNames, String[] paramValues) {
		paramMap = new HashMap();

		for (int i = 0; i < paramNames.length; i++) {
			paramMap.put(paramNames[i].toLowerCase(), paramValues[i]);
		}

		// Handle the special params, e.g base pathes and stuff.
		try {
			documentBase = new URL(documentURLString);
			if (paramMap.containsKey("codebase")) {
				String c = (String)paramMap.get("codebase");
				// The trailing slash makes the codebase act as a directory: with codebase
				// "classes" and a document at /app/page.html, codeBase becomes /app/classes/, so
				// archive names later resolve inside it instead of beside it.
				if (!c.endsWith("/")) {
					c += "/";
				}
				codeBase = new URL(documentBase, c);
			} else {
				// Without a codebase parameter, the codebase is the document's directory; a
				// malformed document URL leaves both bases null.
				codeBase = new URL(documentBase, ".");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		className = getClassName();

	}	

	/**
	 * A classid of the form java:Name takes precedence over the code parameter, and an empty name
	 * after the prefix falls back to code. A trailing .class is stripped, so
	 * "java:demo.Main.class" becomes "demo.Main". Returns null if neither parameter is present.
	 */
	private String getClassName() {
		String className = null;

		String classid = (String)paramMap.get("classid");
		if (classid != null && classid.startsWith("java:")) {
			classid = classid.substring("java:".length());
			if (classid.length() > 0)
				className = classid;
		}

		if (className == null) {
			className = (String)paramMap.get("code");
		}

		if (className != null && className.endsWith(".class")) {
			className = className.substring(0, className.length() - 6);
		}

		return className;
	}

	public void appletResize(int x, int y) {

	}

	public AppletContext getAppletContext() { 
		return appletContext;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	/** Returns the base URL for the document (web page). */
	public URL getDocumentBase() {
		return documentBase;
	}

	/**
	 * width and height come from the panel's current size rather than the page attributes. Other
	 * names are lowercased to match the keys stored by addParameters, and unknown names give null.
	 */
	public String getParameter(String paramName) {
		String lowercaseParam = paramName.toLowerCase();
		if (lowercaseParam.equals("width")) {
			return Integer.toString(getWidth());
		}
		if (lowercaseParam.equals("height")) {
			return Integer.toString(getHeight());
		}
		return (String)paramMap.get(lowercaseParam);
	}

	public boolean isActive() {
		return isAppletActive;
	}

	/**
	 * Draws the loading image while appletState is EMPTY or LOAD and the error image after an
	 * error. In the other states only the panel itself is painted.
	 */
	public void paint(Graphics g) {
		super.paint(g);

		loadImages();

		Image image = null;

		if (appletState == APPLET_EMPTY || appletState == APPLET_LOAD) {
			image = loadingImage;
		} else if (appletState == APPLET_ERROR) { 
			image = errorImage;
		}

		if (image != null) {
			// Center the image in the applet area.
			int x = (getWidth() - image.getWidth(null)) / 2;
			// Example: a 200-wide area and a 64-wide image give x = (200 - 64) / 2 = 68.
			int y = (getHeight() - image.getHeight(null)) / 2;
			g.drawImage(image, x, y, null);
		}
	}

	////////////////////////////////////////////////////////////////
	/// Code/loop for main thread
	////////////////////////////////////////////////////////////////
	
	/** Sets the load thread in a thread safe way. */
	private synchronized void setLoadThread(Thread thread) {
		loadThread = thread;
	}

	/**
	 * Each event is handled to completion before the next one is taken. The loop exits at the top
	 * once appletState becomes APPLET_DESTROY, so events queued after that are never handled.
	 */
	public void run() {
		while (true) {
		
			if (appletState == APPLET_DESTROY) {		
				return; // Applet has been destroyed, no further processing.
			}

			// Wait for an event. If we have one then process it.
			int event;
			synchronized (eventQueue) {
				while (eventQueue.isEmpty()) {
					try {
						eventQueue.wait();
					} catch (InterruptedException e) {
					}
				}
				// Events are taken in the order they were queued.
				event = ((Integer)eventQueue.removeFirst()).intValue();
			}

			switch (event) {
				case APPLET_LOAD:
					// The class is loaded and instantiated on its own thread so that destroyApplet
					// can interrupt it. This loop joins that thread, so events still run one at a
					// time. A class that is not an Applet leaves applet null, and no further event
					// is queued.
					setLoadThread(new Thread(new Runnable() { 
						public void run() {
							try {
								appletClass = classLoader.loadClass(className);
								if (appletClass != null && Applet.class.isAssignableFrom(appletClass)) {
									applet = (Applet)appletClass.newInstance();
								}
							} catch (Exception e) {
								System.out.println("Failed to load");
								e.printStackTrace();
								addEvent(APPLET_ERROR);
							}
					}}, className + "-loader"));
					// An Error such as NoClassDefFoundError is not caught above; it still ends in
					// the error state, so getApplet does not wait for ever.
					loadThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						public void uncaughtException(Thread t, Throwable e) {
							System.out.println("Failed to load");
							e.printStackTrace();
							addEvent(APPLET_ERROR);
						}
					});
					
					loadThread.start();
					try {
						loadThread.join();
					} catch (InterruptedException e) {
					}
					
					// interruptLoadThread sets loadThread to null, and that is how an interrupted
					// load is detected once join returns. The check and the clearing hold the lock
					// that destroyApplet holds while it chooses between interrupt and stop.
					synchronized (this) {
						if (loadThread == null) {
							// Thread got interrupted (by us trying
							// to destroy applet), clean up and return. 
							addEvent(APPLET_DESTROY);
							continue;
						}

						setLoadThread(null);
					}

					// The stub and context are attached before init so the applet can read its
					// parameters and reach the browser during init. The applet stays hidden until
					// init has finished.
					if (applet != null) {
						applet.setStub(this);
						appletContext = new AppletContextImpl(applet, host);
						try {
							EventQueue.invokeAndWait(new Runnable() { 
								public void run() {
									applet.setVisible(false);
								}
							});
						} catch (InterruptedException e) {
						} catch (InvocationTargetException e) {
						}

						addEvent(APPLET_INIT);
					} 
					break;
				// The component changes run on the AWT event thread through invokeAndWait, while
				// init itself runs on this thread between them.
				case APPLET_INIT:
					try {
						if (applet != null) {
							// Make sure it has a proper size when init is called.
							try {
								EventQueue.invokeAndWait(new Runnable() { 
									public void run() {
										add(applet);
										applet.setSize(embeddedFrame.getSize());
								}});
							} catch (InterruptedException e) {
							} catch (InvocationTargetException e) {
							}
							
							applet.init();
							
							try {
								EventQueue.invokeAndWait(new Runnable() { 
									public void run() {
										applet.setVisible(true);
										validate();
								}});
							} catch (InterruptedException e) {
							} catch (InvocationTargetException e) {
							}
								
							// The state is set only after init succeeds, so paint keeps showing
							// the loading image until then.
							appletState = APPLET_INIT;
							
							synchronized (hasAppletLock) {
								hasApplet = true;
								// notifyAll wakes every waiting getApplet caller; later callers see
								// hasApplet is true and do not wait.
								hasAppletLock.notifyAll(); // Applet is ready to be used.
							}
							
							addEvent(APPLET_START);
						}
					} catch (Exception e) {
						System.out.println("Failed to init");
						e.printStackTrace();
						addEvent(APPLET_ERROR);
					}
					break;
				case APPLET_START:
					// isAppletActive becomes true before start is called and stays true even if
					// start throws.
					isAppletActive = true;
					try {
						if (applet != null) {
							applet.start();
							appletState = APPLET_START;
						}
					} catch (Exception e) {
						System.out.println("Failed to start");
						e.printStackTrace();
						addEvent(APPLET_ERROR);
					}
					break;
				case APPLET_STOP:
					isAppletActive = false;
					try {
						if (applet != null) {
							applet.stop();
							appletState = APPLET_STOP;
						}
					} catch (Exception e) {
						System.out.println("Failed to stop");
						e.printStackTrace();
					}
					// Stop always leads to destroy, whether or not stop succeeded.
					addEvent(APPLET_DESTROY);
					break;
				case APPLET_DESTROY:
					try {
						if (applet != null) {
							applet.destroy();
						}
					} catch (Exception e) {
						System.out.println("Failed to destroy");
						e.printStackTrace();
					}
					try {
						EventQueue.invokeAndWait(new Runnable() { 
							public void run() {
								embeddedFrame.remove(AppletContainer.this);// Remove applet from frame.
							}
						});
					} catch (InterruptedException e) {
					} catch (InvocationTargetException e) {
					}
					// This state makes the loop return at its next pass.
					appletState = APPLET_DESTROY;
					break;
				case APPLET_ERROR:			
					// The state is set before the repaint so that paint picks the error image.
					appletState = APPLET_ERROR;
					
					try {
						EventQueue.invokeAndWait(new Runnable() { 
							public void run() {
								repaint(); // Re-paint as error image.
						}});
					} catch (InterruptedException e) {
					} catch (InvocationTargetException e) {
					}
					
					// No longer loading, make sure we won't be waiting for the
					// applet to load.
					synchronized (hasAppletLock) {
						// This is set even when applet is null, so getApplet can then return null.
						hasApplet = true;	
						hasAppletLock.notifyAll(); 
					}
					break;
			}
		}
		

	}
	
	/** Stops the load thread from loading the applet, happens when we
	 *  are tearing down.
	 */
	private void interruptLoadThread() {
		if (loadThread != null) { 
			loadThread.interrupt();// Only interrupt if it hasn't been completed yet.
			// Clearing the field is the signal that the APPLET_LOAD handler checks after its join.
			setLoadThread(null);
		}
	}
	//////////////////////////////////////////////////////////////////
	/// Public methods
	//////////////////////////////////////////////////////////////////
	
	public void setEmbeddedFrameSize(int width, int height) {
		// The resize is posted to the AWT thread without waiting; validate then lays out this
		// panel and the applet at the new size.
		final Dimension size = new Dimension(width, height);
		EventQueue.invokeLater(new Runnable() { 
			public void run() {
				embeddedFrame.setSize(size);      //set embedded frame size to this value
				embeddedFrame.validate();
		}});
	}	

	public void activateEmbeddedFrame() {
		EventQueue.invokeLater(new Runnable() { 
			public void run() {
				// The activation is posted to the AWT thread and skipped when the frame is already
				// active.
				if (!embeddedFrame.isActive()) {
					embeddedFrame.synthesizeWindowActivation(true);//activate embedded frame
				}
			}
		});
	}
	
	/**
	 * Teardown runs on a helper thread, and the caller waits at most one second for it. The helper
	 * drops the applet from the shared context set, then either interrupts an unfinished load or
	 * queues APPLET_STOP, which chains into APPLET_DESTROY. After the main thread ends, it
	 * releases this container's reference on the shared class loader.
	 */
	public void destroyApplet() {
		Thread destroyerThread = new Thread(new Runnable() { 
			public void run() {
				if (appletContext != null) {
					appletContext.dispose();
				}
				
				synchronized (AppletContainer.this) {
					if (loadThread != null) {
						interruptLoadThread();
					} else {
						addEvent(APPLET_STOP);
					}
				}
				
				if (mainThread == null) {
					return; // No loader was had, so nothing runs and nothing is to release.
				}
				
				try {
					// The loader is released only after the loop ends, because a released loader
					// may have the app context that the applet's thread group uses disposed.
					mainThread.join();
				} catch (InterruptedException e) {
				}
				
				AppletClassLoaderCache.releaseClassLoader(classLoader);
			}
		});
		
		destroyerThread.start();                    // stop and destroy applet
		try {
			destroyerThread.join(1000);
		} catch (InterruptedException e1) {
		}
			
	}

	public boolean hasApplet() {
		return hasApplet;
	}

	/**
	 * Blocks until init has finished or an error has been handled, then returns the applet.
	 * Returns null if interrupted while waiting, or if an error left applet null.
	 */
	public Applet getApplet() {
		
		synchronized (hasAppletLock) { 
			while (!hasApplet) {
				try {
					hasAppletLock.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		
		return applet;
	}
}
