/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject, the bridge from an
 * applet to its page's JavaScript. It is not the Plug-in: getWindow returns the page's window,
 * and call prints the page function called, with its arguments, on one line to standard output,
 * as the page would run it. Loaded with --patch-module jdk.jsobject=<this module's classes>.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String methodName, Object... args) {
		StringBuilder line = new StringBuilder("JS call: ").append(methodName).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(')'));
		return null;
	}
}
