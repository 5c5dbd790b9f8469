/*
 * Stand-in for the browser and its Java Plug-in that hold an applet. It shares one cookie store
 * between the page and the applet, loads the page (POSTing a file to it when one is given, as a
 * form the page's user submits), then shows the applet in a window with the given parameters and
 * calls init() and start(); stop() and destroy() follow when the window closes.
 *
 * Usage: AppletHost <applet class> [page URL [file to POST]] [name=value ...]
 */
package org.selteza.eoffice.stub;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletHost implements AppletStub {

	private final URL page;
	private final Map<String, String> parameters;

	public AppletHost(URL page, Map<String, String> parameters) {
		this.page = page;
		this.parameters = parameters;
	}

	public static void main(String[] args) throws Exception {
		int i = 1;
		URL page = null;
		File post = null;
		if (args.length > i && args[i].matches("[a-z]+://.*")) {
			page = new URL(args[i++]);
			if (args.length > i && !args[i].contains("=")) {
				post = new File(args[i++]);
			}
		}
		Map<String, String> parameters = new HashMap<String, String>();
		for (; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		open(args[0], page, post, parameters);
	}

	/** Loads the page, then shows the applet in a window and starts it; returns once start() returns. */
	public static Applet open(String appletClass, URL page, File post, Map<String, String> parameters) throws Exception {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
		if (page != null) {
			load(page, post);
		}
		final Applet applet = (Applet) Class.forName(appletClass).newInstance();
		applet.setStub(new AppletHost(page, parameters));
		JFrame frame = new JFrame(appletClass);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.add(applet);
		frame.setSize(460, 220);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
		return applet;
	}

	private static void load(URL page, File post) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) page.openConnection();
		if (post != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			out.write(Files.readAllBytes(post.toPath()));
			out.close();
		}
		System.out.println("Page " + page + ": HTTP " + conn.getResponseCode());
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		while (in != null && in.read() != -1) {
		}
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return page != null ? page : new File(".").toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		try {
			return new URL(getDocumentBase(), ".");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
