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
	private Thread mainThread;
	private AppletClassLoader classLoader;
	private LinkedList eventQueue;
	private Applet applet;
	private int appletState;
	private Thread loadThread;
	protected Class appletClass;
	private boolean isAppletActive;
	private Image loadingImage;
	private Image errorImage;
	private AppletContextImpl appletContext;
	private AppletHost host;
	private boolean hasApplet;
	private Object hasAppletLock = new Object();

	public static final int APPLET_EMPTY = 0;
	public static final int APPLET_LOAD = 1;
	public static final int APPLET_INIT = 2;
	public static final int APPLET_START = 3;
	public static final int APPLET_STOP = 4;
	public static final int APPLET_DESTROY = 5;
	public static final int APPLET_ERROR = 6;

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
			classLoader = AppletClassLoaderCache.getClassLoader(codeBase,
					(String) paramMap.get("archive"));

			mainThread = new Thread(classLoader.getThreadGroup(), this,
					className + "-thread");
			mainThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		addEvent(APPLET_LOAD);
	}

	private void createEmbeddedFrame(final long parentWnd) {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					Constructor frameConstructor = null;
					try {
						frameConstructor = WEmbeddedFrame.class
								.getConstructor(long.class);
					} catch (NoSuchMethodException ignore) {
					}
					if (frameConstructor == null) {
						try {
							frameConstructor = WEmbeddedFrame.class
									.getConstructor(int.class);
						} catch (NoSuchMethodException ignore) {
						}
					}

					try {
						embeddedFrame = (WEmbeddedFrame) frameConstructor
								.newInstance(new Long(parentWnd));
					} catch (IllegalAccessException e) {
					} catch (InstantiationException e) {
					} catch (InvocationTargetException e) {
					}
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
	}

	synchronized void loadImages() {
		if (loadingImage != null)
			return;

		MediaTracker mt = new MediaTracker(this);

		loadingImage = Toolkit.getDefaultToolkit().createImage(
				getClass().getResource("/CoffeeCup.png"));
		mt.addImage(loadingImage, 0);

		errorImage = Toolkit.getDefaultToolkit().createImage(
				getClass().getResource("/CoffeeCupError.png"));
		mt.addImage(errorImage, 1);

		try {
			mt.waitForAll();
		} catch (InterruptedException e) {
		}
	}

	private void addEvent(int eventCode) {
		synchronized (eventQueue) {
			eventQueue.add(new Integer(eventCode));
			eventQueue.notifyAll();
		}
	}

	private void addParameters(String documentURLString, String[] paramNames,
			String[] paramValues) {
		paramMap = new HashMap();

		for (int i = 0; i < paramNames.length; i++)
			paramMap.put(paramNames[i].toLowerCase(), paramValues[i]);

		try {
			documentBase = new URL(documentURLString);

			if (paramMap.containsKey("codebase")) {
				String c = (String) paramMap.get("codebase");
				if (!c.endsWith("/"))
					c = c + "/";

				codeBase = new URL(documentBase, c);
			} else
				codeBase = new URL(documentBase, ".");
		} catch (MalformedURLException ignore) {
		}

		className = getClassName();
	}

	private String getClassName() {
		String name = null;

		String classid = (String) paramMap.get("classid");
		if (classid != null && classid.startsWith("java:")) {
			classid = classid.substring(5);
			if (classid.length() > 0)
				name = classid;
		}

		if (name == null)
			name = (String) paramMap.get("code");

		if (name != null && name.endsWith(".class"))
			name = name.substring(0, name.length() - 6);

		return name;
	}

	public void appletResize(int width, int height) {
	}

	public AppletContext getAppletContext() {
		return appletContext;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public String getParameter(String paramName) {
		String lowercaseParam = paramName.toLowerCase();

		if (lowercaseParam.equals("width"))
			return Integer.toString(getWidth());
		if (lowercaseParam.equals("height"))
			return Integer.toString(getHeight());

		return (String) paramMap.get(lowercaseParam);
	}

	public boolean isActive() {
		return isAppletActive;
	}

	public void paint(Graphics g) {
		super.paint(g);

		loadImages();

		Image image = null;

		if (appletState == APPLET_EMPTY || appletState == APPLET_LOAD)
			image = loadingImage;
		else if (appletState == APPLET_ERROR)
			image = errorImage;

		if (image != null) {
			int x = (getWidth() - image.getWidth(null)) / 2;
			int y = (getHeight() - image.getHeight(null)) / 2;
			g.drawImage(image, x, y, null);
		}
	}

	private synchronized void setLoadThread(Thread thread) {
		loadThread = thread;
	}

	public void run() {
		while (true) {
			int event;

			if (appletState == APPLET_DESTROY)
				break;

			final AppletContainer c = this;

			synchronized (eventQueue) {
				while (eventQueue.isEmpty()) {
					try {
						eventQueue.wait();
					} catch (InterruptedException ignore) {
					}
				}

				event = ((Integer) eventQueue.removeFirst()).intValue();
			}

			switch (event) {
			case APPLET_LOAD:
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							appletClass = classLoader.loadClass(className);
							if (appletClass != null
									&& Applet.class.isAssignableFrom(appletClass))
								applet = (Applet) appletClass.newInstance();
						} catch (Exception e) {
							System.out.println("Failed to load");
							e.printStackTrace();
							addEvent(APPLET_ERROR);
						}
					}
				}, className + "-loader");

				t
						.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
							public void uncaughtException(Thread t, Throwable e) {
								System.out.println("Failed to load");
								e.printStackTrace();
								addEvent(APPLET_ERROR);
							}
						});

				setLoadThread(t);

				loadThread.start();
				try {
					loadThread.join();
				} catch (InterruptedException ignore) {
				}

				if (loadThread == null) {
					// we got interrupted by someone trying to destroy the
					// applet, log
					// the destroy and abort our loading
					addEvent(APPLET_DESTROY);
					break;
				} else
					setLoadThread(null);

				if (applet != null) {
					applet.setStub(this);
					appletContext = new AppletContextImpl(applet, host);
					try {
						EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								applet.setVisible(false);
							}
						});
					} catch (InterruptedException ignore) {
					} catch (InvocationTargetException ignore) {
					}

					addEvent(APPLET_INIT);
				}
				break;

			case APPLET_INIT:
				try {
					if (applet != null) {
						try {
							EventQueue.invokeAndWait(new Runnable() {
								public void run() {
									add(applet);
									applet
											.setSize(embeddedFrame
													.getSize());
								}
							});
						} catch (InterruptedException ignore) {
						} catch (InvocationTargetException ignore) {
						}

						applet.init();

						try {
							EventQueue.invokeAndWait(new Runnable() {
								public void run() {
									applet.setVisible(true);
									validate();
								}
							});
						} catch (InterruptedException ignore) {
						} catch (InvocationTargetException ignore) {
						}

						appletState = APPLET_INIT;
						synchronized (hasAppletLock) {
							hasApplet = true;
							hasAppletLock.notify();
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

				addEvent(APPLET_DESTROY);
				break;

			case APPLET_DESTROY:
				try {
					if (applet != null)
						applet.destroy();
				} catch (Exception e) {
					System.out.println("Failed to destroy");
					e.printStackTrace();
				}
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							embeddedFrame.remove(c);
						}
					});
				} catch (InterruptedException ignore) {
				} catch (InvocationTargetException ignore) {
				}

				appletState = APPLET_DESTROY;
				break;

			case APPLET_ERROR:
				appletState = APPLET_ERROR;
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							c.repaint();
						}
					});
				} catch (InterruptedException ignore) {
				} catch (InvocationTargetException ignore) {
				}

				synchronized (hasAppletLock) {
					hasApplet = true;
					hasAppletLock.notify();
				}
				break;
			}
		}
	}

	private void interruptLoadThread() {
		if (loadThread != null) {
			loadThread.interrupt();
			setLoadThread(null);
		}
	}

	public void setEmbeddedFrameSize(int width, int height) {
		final Dimension size = new Dimension(width, height);

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				embeddedFrame.setSize(size);
				embeddedFrame.validate();
			}
		});
	}

	public void activateEmbeddedFrame() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (!embeddedFrame.isActive())
					embeddedFrame.synthesizeWindowActivation(true);
			}
		});
	}

	public void destroyApplet() {
		Thread destroyerThread = new Thread(new Runnable() {
			public void run() {
				// If loading has finished, go straight to stop,
				// otherwise interrupt the load thread
				if (appletContext != null)
					appletContext.dispose();

				if (loadThread != null) {
					interruptLoadThread();
				} else {
					addEvent(APPLET_STOP);
				}

				try {
					mainThread.join();
				} catch (InterruptedException ignore) {
				}

				AppletClassLoaderCache.releaseClassLoader(classLoader);
			}
		});
		destroyerThread.start();

		try {
			destroyerThread.join(1000);
		} catch (InterruptedException ignore) {
		}
	}

	public boolean hasApplet() {
		return hasApplet;
	}

	public Applet getApplet() {
		synchronized (hasAppletLock) {
			while (!hasApplet) {
				try {
					hasAppletLock.wait();
				} catch (InterruptedException ignore) {
					// interrupted while waiting, fail the getter.
					return null;
				}
			}
		}

		return applet;
	}
}
