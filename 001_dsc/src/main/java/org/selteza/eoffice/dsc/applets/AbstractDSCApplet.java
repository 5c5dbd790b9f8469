package org.selteza.eoffice.dsc.applets;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import org.selteza.eoffice.dsc.servlet.DSCRequestResponse;
import org.selteza.eoffice.dsc.util.Base64Utils;

/** Base class of the DSC applets: talks to DSCServlet and shows messages to the user
 */
public abstract class AbstractDSCApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	/**
	 * Sends the request to DSCServlet (applet parameter serverURL, resolved against the code base) as
	 * form field dscData, serialized and Base64-encoded.
	 * @return the server's response, or a failure response with the reason when there is none
	 */
	public DSCRequestResponse requestServer(DSCRequestResponse request) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(request);
			oos.close();
			String form = "dscData=" + URLEncoder.encode(new String(Base64Utils.encode(bytes.toByteArray()), "US-ASCII"), "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(getCodeBase(), getParameter("serverURL")).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("US-ASCII"));
			out.close();
			ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
			try {
				return (DSCRequestResponse) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			DSCRequestResponse failure = new DSCRequestResponse();
			failure.addParameter(DSCRequestResponse.STATUS, DSCRequestResponse.STATUS_FAILURE);
			failure.addParameter(DSCRequestResponse.RESPONSE, "The DSC server could not be reached or gave no answer: " + e);
			return failure;
		}
	}

	public void showMessage(String message) {
		JOptionPane.showMessageDialog(this, message, "DSC", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showError(String message) {
		JOptionPane.showMessageDialog(this, message, "DSC", JOptionPane.ERROR_MESSAGE);
	}
}
