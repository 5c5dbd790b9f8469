/*
 * Opens DocumentEditorApplet in the AppletHost stub with a document path and a callback name, and
 * checks from captured standard output that the page callback is reported with true.
 */
package org.selteza.eoffice.efile;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.selteza.eoffice.stub.AppletHost;

public class DocumentEditorAppletTest {

	@Test
	public void callsThePageBackWhenNoEditorStarts() throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("docFile", "/tmp/minutes.txt");
		parameters.put("callBackFunc", "afterEdit");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The printed JavaScript call can only be seen on System.out, so output goes to a buffer
		// and is restored in finally even when open throws.
		System.setOut(new PrintStream(printed, true));
		try {
			AppletHost.open(DocumentEditorApplet.class.getName(), null, null, parameters);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString(), printed.toString().contains("JS call: afterEdit(true)"));
	}
}
