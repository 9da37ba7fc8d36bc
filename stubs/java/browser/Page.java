/*
 * Stand-in for the browser's page, which stubs/c/browser.c calls for the natives of AppletHost and
 * com.apple.safari.JSObject. The page's JavaScript runs in Rhino with a window global; a
 * JavaScript object goes to Java as a new JSObject on a handle of its own, and navigation and
 * status requests are printed on standard output. Applet code calls in here, so the work is done
 * privileged, as the browser's own code.
 */
package browser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import com.apple.safari.JSObject;
import com.apple.safari.LiveConnectDispatcher;
import netscape.javascript.JSException;

public class Page {

	private static ScriptableObject window;
	private static HashMap<Long, Scriptable> handles = new HashMap<Long, Scriptable>();
	private static long nextHandle = 1;

	private interface Task {
		Object run(Context cx) throws ReflectiveOperationException;
	}

	/** Runs a task in the page's context; a JavaScript error becomes a JSException. */
	private static synchronized Object run(final Task task) {
		return AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				Context cx = Context.enter();
				try {
					cx.setOptimizationLevel(-1);
					if (window == null) {
						window = cx.initStandardObjects();
						window.put("window", window, window);
						window.put("document", window, cx.newObject(window));
					}
					return task.run(cx);
				} catch (RhinoException e) {
					throw new JSException(e.details());
				} catch (ReflectiveOperationException e) {
					throw new JSException(e.toString());
				} finally {
					Context.exit();
				}
			}
		});
	}

	private static long handle(Scriptable object) {
		handles.put(nextHandle, object);
		return nextHandle++;
	}

	private static Scriptable object(long handle) {
		return handles.get(handle);
	}

	private static Object toJava(Object value) {
		if (value instanceof Wrapper)
			return ((Wrapper)value).unwrap();
		if (value == Scriptable.NOT_FOUND || value instanceof Undefined)
			return null;
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Scriptable)
			return new JSObject(handle((Scriptable)value));
		return value;
	}

	private static Object toScript(Object value) throws ReflectiveOperationException {
		if (value instanceof JSObject) {
			Field field = JSObject.class.getDeclaredField("nativeInstance");
			field.setAccessible(true);
			return object(field.getLong(value));
		}
		return Context.javaToJS(value, window);
	}

	public static void showDocument(String url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public static void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public static long windowObject() {
		return (Long)run(cx -> handle(window));
	}

	public static String toString(long handle) {
		return (String)run(cx -> Context.toString(object(handle)));
	}

	public static synchronized void release(long handle) {
		handles.remove(handle);
	}

	public static Object call(long handle, String name, Object[] args) {
		return run(cx -> {
			Object[] scriptArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < scriptArgs.length; i++)
				scriptArgs[i] = toScript(args[i]);
			return toJava(ScriptableObject.callMethod(cx, object(handle), name, scriptArgs));
		});
	}

	public static Object eval(long handle, String script) {
		return run(cx -> toJava(cx.evaluateString(object(handle), script, "page", 1, null)));
	}

	public static Object getMember(long handle, String name) {
		return run(cx -> toJava(ScriptableObject.getProperty(object(handle), name)));
	}

	public static void setMember(long handle, String name, Object value) {
		run(cx -> {
			ScriptableObject.putProperty(object(handle), name, toScript(value));
			return null;
		});
	}

	public static void removeMember(long handle, String name) {
		run(cx -> ScriptableObject.deleteProperty(object(handle), name));
	}

	public static Object getSlot(long handle, int index) {
		return run(cx -> toJava(ScriptableObject.getProperty(object(handle), index)));
	}

	public static void setSlot(long handle, int index, Object value) {
		run(cx -> {
			ScriptableObject.putProperty(object(handle), index, toScript(value));
			return null;
		});
	}

	/** Makes an applet the page's document.name and window.name, as the browser does for its tag. */
	public static void expose(String name, Object applet) {
		run(cx -> {
			AppletObject object = new AppletObject(applet);
			window.put(name, window, object);
			ScriptableObject.putProperty((Scriptable)window.get("document", window), name, object);
			return null;
		});
	}

	/**
	 * The applet as the page sees it: each member is a function that calls the applet's public
	 * method of that name and argument count through LiveConnectDispatcher.
	 */
	private static class AppletObject extends ScriptableObject implements Wrapper {

		private static final long serialVersionUID = 1L;
		private Object applet;

		AppletObject(Object applet) {
			this.applet = applet;
		}

		public String getClassName() {
			return "JavaObject";
		}

		public Object unwrap() {
			return applet;
		}

		public Object get(final String name, Scriptable start) {
			return new BaseFunction() {
				private static final long serialVersionUID = 1L;

				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					for (Method method : applet.getClass().getMethods()) {
						if (method.getName().equals(name) && method.getParameterCount() == args.length) {
							Object[] javaArgs = new Object[args.length];
							for (int i = 0; i < args.length; i++)
								javaArgs[i] = Context.jsToJava(args[i], method.getParameterTypes()[i]);
							try {
								return Context.javaToJS(LiveConnectDispatcher.dispatchMethod(method, applet, javaArgs), scope);
							} catch (InvocationTargetException e) {
								throw Context.reportRuntimeError(e.getCause().toString());
							} catch (IllegalAccessException e) {
								throw Context.reportRuntimeError(e.toString());
							}
						}
					}
					throw Context.reportRuntimeError("no method " + name + " with " + args.length + " arguments");
				}
			};
		}
	}
}
