/*
 * Once loaded, the applet reads a document path and a callback name from its page parameters,
 * opens the document in a desktop editor, then calls back into the page's JavaScript with "true".
 * On Windows it starts winword or soffice through cmd and waits for the editor to exit. Elsewhere
 * only names ending in odt are opened, with /usr/bin/soffice.
 */
package org.selteza.eoffice.efile;

import java.applet.Applet;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import netscape.javascript.JSObject;

public class DocumentEditorApplet extends Applet implements ActionListener {

	private static final long serialVersionUID = 2316566322174245904L;
	
	/**
	 * Name of the page's JavaScript function to call once editing ends; set from the callBackFunc
	 * parameter before use.
	 */
	String callBackFunc = ""; 

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#init()
	 */
	@Override
	public void init() {
		this.executeEditor();

	}

	/**
	 * Opens the document given by the "docFile" parameter in an external editor
	 * and then calls the page's JavaScript callback.
	 */
	private void executeEditor() {
		Process proc = null;
		Runtime runtime = Runtime.getRuntime();

		try {
			this.callBackFunc=this.getParameter("callBackFunc");
			String inputFromPage = this.getParameter("docFile");
			System.out.println("inputFromPage::" + inputFromPage+"callBackFunc called");
			boolean wordExt = (inputFromPage.toLowerCase().endsWith("doc") || inputFromPage.toLowerCase().endsWith("docx"));
			
			System.out.println("Extension::"+wordExt);
			boolean sofficeExt = inputFromPage.toLowerCase().endsWith("odt");
			String osName = System.getProperty("os.name");
			if (osName.toLowerCase().indexOf("windows") > -1) {
				// Names ending in doc or docx go to winword; anything else, odt included, goes to
				// soffice.
				String command=wordExt?"winword":"soffice";
				System.out.println("Command-"+command);
				// The path is wrapped in double quotes for cmd, so a path containing a quote or
				// control character is refused instead.
				if (isQuotableArgument(inputFromPage)) {
					proc = runtime.exec(new String[] { "cmd", "/c", "start", "/WAIT", command, "\"" + inputFromPage + "\"" });
					// start /WAIT keeps cmd open until the editor closes, so the callback fires
					// only after editing.
					proc.waitFor();
				} else {
					System.out.println("Invalid document path::" + inputFromPage);
				}
			} else if (sofficeExt) {
				proc = runtime.exec(new String[] { "/usr/bin/soffice", inputFromPage });
			}
		
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The page's callback is always invoked, whether or not the editor could be started
			JSObject window = JSObject.getWindow(this); 
			window.call(this.callBackFunc,"true"); 
		}
	}

	/**
	 * A value with no double quote and no character below space passes; for example, a path
	 * containing a tab fails.
	 */
	private static boolean isQuotableArgument(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c < ' ') {
				return false;
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
	 * )
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

	}

}
