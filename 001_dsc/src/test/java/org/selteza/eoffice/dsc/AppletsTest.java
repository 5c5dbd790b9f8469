/*
 * Runs the Registration and Signing applets in the applet host against a server the fixture starts
 * before each test and stops after it. dialogs runs an applet action on its own thread, closes
 * every dialog the action shows so that a modal dialog cannot block it, and returns their
 * messages. An empty list therefore means the applet finished silently. The registration test
 * presses the register button in several states and checks the message and whether the certificate
 * got registered. The signing test posts texts and then a PDF to the content page, runs Signing,
 * and checks the result that page returns with DSCManagerImpl.verify.
 */
package org.selteza.eoffice.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.selteza.eoffice.dsc.DscFixture.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.selteza.eoffice.dsc.applets.Registration;
import org.selteza.eoffice.dsc.applets.Signing;
import org.selteza.eoffice.dsc.service.DSCManagerImpl;
import org.selteza.eoffice.dsc.util.Base64Utils;
import org.selteza.eoffice.stub.AppletHost;

/** Runs the applets in the applet host against DSCServlet, closing each (modal) dialog they show. */
public class AppletsTest {

	@Before
	public void start() throws Exception {
		startServer();
	}

	@After
	public void stop() throws Exception {
		stopServer();
	}

	/** Runs the action until it ends, closing each dialog it shows; returns their messages. */
	private static List<String> dialogs(Runnable action) throws Exception {
		Thread thread = new Thread(action);
		thread.start();
		List<String> messages = new ArrayList<String>();
		// Polls every 100 ms for up to 60 seconds; an action still alive after that fails the
		// assertion below.
		for (long end = System.currentTimeMillis() + 60000; thread.isAlive() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// Reads the message from the JOptionPane inside the dialog before disposing of
					// it, which releases the modal call in the action thread.
					messages.add(String.valueOf(find(window, JOptionPane.class).getMessage()));
					window.dispose();
				}
			}
		}
		assertTrue("the applet is still running", !thread.isAlive());
		return messages;
	}

	/**
	 * Depth-first search that returns the first component of the type, or null when there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<String> runApplet(final String applet, final String page, final File post) throws Exception {
		return dialogs(new Runnable() {
			public void run() {
				try {
					// serverURL is relative here, so requestServer resolves it against the code
					// base of the opened page.
					AppletHost.open(applet, new URL(base() + page), post, Collections.singletonMap("serverURL", "DSCServlet"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private static boolean registered(X509Certificate cert) throws Exception {
		// Asks for the certificate registered to this session and compares serial numbers, so a
		// different certificate registered under the same user does not count.
		Object registered = send(request("authenticate", "authenticate:action", "login")).getParameter(DSCertificate.class.getName());
		return registered != null && ((DSCertificate) registered).getSerialNumber().equals(cert.getSerialNumber());
	}

	@Test
	public void registrationRegistersTheSelectedValidCertificateOnly() throws Exception {
		// Here serverURL is absolute, so resolving it against the code base leaves it unchanged.
		Registration applet = (Registration) AppletHost.open(Registration.class.getName(), null, null,
				Collections.singletonMap("serverURL", base() + "DSCServlet"));
		final JTable table = find(applet.getContentPane(), JTable.class);
		Container buttons = (Container) ((BorderLayout) applet.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		final JButton register = find(buttons, JButton.class);
		// Two rows are expected, holding the REVOKED and USER certificates that the loop below
		// selects.
		assertEquals(2, table.getRowCount());
		Runnable press = new Runnable() {
			public void run() {
				register.doClick();
			}
		};
		// The first press comes before the test selects any row.
		assertTrue(dialogs(press).get(0).startsWith("DSCR02"));

		for (X509Certificate cert : new X509Certificate[] { REVOKED, USER }) {
			for (int row = 0; row < table.getRowCount(); row++) {
				// Column 1 holds the serial number as decimal text, the form BigInteger.toString
				// gives.
				if (table.getValueAt(row, 1).equals(cert.getSerialNumber().toString())) {
					final int selected = row;
					// Changes the selection on the event thread and waits, so the selection is in
					// place before the press.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							table.setRowSelectionInterval(selected, selected);
						}
					});
				}
			}
			String message = dialogs(press).get(0);
			if (cert == REVOKED) {
				// Either of two messages is accepted for the revoked certificate, but it must
				// never end up registered.
				assertTrue(message, message.startsWith("DSCR11") || message.startsWith("DSCR_WS"));
				assertTrue(!registered(REVOKED));
			} else {
				assertTrue(message, message.startsWith("DSCR12"));
				assertTrue(registered(USER));
			}
		}

		// The token is gone by the next click: the certificate read at the click before is not registered again.
		String store = System.getProperty("dsc.keystore");
		// initKeyStore reads dsc.keystore each time it is called, so this points the next opening
		// at a different store file. The finally block restores the original path for later tests.
		System.setProperty("dsc.keystore", new File(DIR, "removed.p12").getPath());
		try {
			String message = dialogs(press).get(0);
			assertTrue(message, message.startsWith("DSCR04"));
		} finally {
			System.setProperty("dsc.keystore", store);
		}
	}

	@Test
	public void signingSignsTheSessionContentWithTheRegisteredCertificate() throws Exception {
		// No certificate is registered yet, so signing is expected to fail, and the content page
		// still reports that nothing was signed.
		List<String> messages = runApplet(Signing.class.getName(), "content?text=Hello", null);
		assertTrue(messages.toString(), messages.get(0).startsWith("DSCS02"));
		assertTrue(new String(page("content", null), "UTF-8").contains("Nothing has been signed."));

		send(request("register", DSCertificate.class.getName(), dsc(USER, USER_KEYS)));
		assertEquals(Collections.emptyList(), runApplet(Signing.class.getName(), "content?text=Hello", null));
		// A single signed text comes back as one Base64 line; it is decoded here and passed to
		// verify with base64 set to false.
		byte[] signature = Base64Utils.decode(new String(page("content", null), "US-ASCII").trim().getBytes());
		assertTrue(DSCManagerImpl.verify(new SignedContent("Hello", signature, false), USER));

		assertEquals(Collections.emptyList(), runApplet(Signing.class.getName(), "content?text=One&text=Two", null));
		String[] lines = new String(page("content", null), "US-ASCII").trim().split("\n");
		assertEquals(2, lines.length);
		for (String line : lines) {
			// substring(2) strips the "1=" or "2=" prefix that the content page writes when
			// several texts are signed; this works while the numbers have one digit.
			byte[] sig = Base64Utils.decode(line.substring(2).trim().getBytes());
			assertTrue(DSCManagerImpl.verify(new SignedContent(line.startsWith("1=") ? "One" : "Two", sig, false), USER));
		}

		assertEquals(Collections.emptyList(),
				runApplet(Signing.class.getName(), "content?visibility=true&remarks=Approved&pageNumber=1&coordinate=300,50,550,120", pdf()));
		// The signed PDF goes through verify's PDF path, which checks the last signature over its
		// byte range.
		assertTrue(DSCManagerImpl.verify(new SignedContent(page("content", null)), USER));
	}
}
