/*
 * Stand-in for the browser's native plug-in, as an example host: it loads the native stand-in,
 * starts the runtime and builds one applet container from its command line, the document URL and
 * then the tag's name=value attributes and params. Each standard input line "js <script>" runs in
 * the page, where the applet is document.<name>; end of input destroys the applet.
 */
package browser;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import com.apple.safari.AppletContainer;
import com.apple.safari.AppletFactory;
import netscape.javascript.JSException;

public class PluginHost {

	public static void main(String[] args) throws IOException {
		System.load(new File("target/libbrowser.so").getAbsolutePath());
		AppletFactory.initializeFactory();

		String[] names = new String[args.length - 1];
		String[] values = new String[args.length - 1];
		int width = 0, height = 0;
		String name = null;
		for (int i = 0; i < names.length; i++) {
			int equals = args[i + 1].indexOf('=');
			names[i] = args[i + 1].substring(0, equals);
			values[i] = args[i + 1].substring(equals + 1);
			if (names[i].equals("width"))
				width = Integer.parseInt(values[i]);
			else if (names[i].equals("height"))
				height = Integer.parseInt(values[i]);
			else if (names[i].equals("name"))
				name = values[i];
		}

		// The window handle and the plug-in instance are the browser's; any value but 0 will do here.
		AppletContainer container = AppletFactory.createAppletContainer(1, 1, args[0], names, values);
		container.setEmbeddedFrameSize(width, height);
		container.activateEmbeddedFrame();
		Applet applet = container.getApplet();
		if (applet != null && name != null)
			Page.expose(name, applet);

		long window = Page.windowObject();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.startsWith("js ")) {
				try {
					System.out.println(Page.eval(window, line.substring(3)));
				} catch (JSException e) {
					System.out.println("JSException: " + e.getMessage());
				}
			}
		}

		container.destroyApplet();
		System.exit(0);
	}
}
