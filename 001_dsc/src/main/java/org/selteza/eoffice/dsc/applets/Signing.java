/*
 * Runs one digital-signing round trip with the server each time the applet starts, then reports
 * the outcome to the hosting page through its JavaScript onSuccess or onFailure functions. The
 * server first sends the content and its registered certificate. sign then finds the matching
 * certificate in the client keystore, checks revocation (server answer first, local CRL as
 * fallback) and validity, signs file, single-text or multi-text content, and posts the result
 * back. The fields clientCert and serverCert carry state from sign into signText and
 * signMultipleText, so those overloads only work after sign has located clientCert. The keystore
 * is opened inside a privileged block and closed in sign's finally block or by callOnFailure.
 */
package org.selteza.eoffice.dsc.applets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import org.selteza.eoffice.dsc.CRLManager;
import org.selteza.eoffice.dsc.DSCException;
import org.selteza.eoffice.dsc.DSCertificate;
import org.selteza.eoffice.dsc.SignedContent;
import org.selteza.eoffice.dsc.crl.CertRevokedConstants;
import org.selteza.eoffice.dsc.log.Logger;
import org.selteza.eoffice.dsc.servlet.DSCRequestResponse;
import org.selteza.eoffice.dsc.util.DSCUtil;

public class Signing extends AbstractDSCApplet implements ActionListener {

	private static final long serialVersionUID = -993144142591210790L;
	/**
	 * Timestamps for each phase go through this logger; sign computes the elapsed milliseconds
	 * from the Date values it records.
	 */
	private Logger logger = Logger.getLogger(Signing.class);
	
	/**
	 * Set inside the privileged block in sign and read by signText and signMultipleText; cleared
	 * again by stop and destroy.
	 */
	private DSCertificate clientCert = null;
	/**
	 * Holds the certificate record the server sends; its serial number is the key used to find
	 * clientCert locally.
	 */
	private DSCertificate serverCert = null;
	
	/**
	 * Every applet start runs one full signing pass; any exception is printed and not passed on to
	 * the browser.
	 */
	@Override
	public void start() {
		super.start();
		try {
			sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Failures before the keystore opens end with showError and return; later failures go through
	 * callOnFailure, which throws, so the rest of the method is skipped.
	 */
	public void sign() throws DSCException, IOException {
		
		DSCRequestResponse dscRequest = new DSCRequestResponse("sign");
		dscRequest.addParameter("sign:action", "source");
		
		Date initDate = new Date();
		logger.log("Requesting content from server at " + initDate);
		DSCRequestResponse dscResponse = requestServer(dscRequest);
		
		/** Respond error incase of 'status' ne 'success' **/
		if ( ! "success".equalsIgnoreCase((String)dscResponse.getParameter("status")) ) {
			showError((String)dscResponse.getParameter("response"));
			return;
		}
		
		String contentType = (String)dscResponse.getParameter("sign:content-type");
		
		Date tmpDate = new Date();
		logger.log("Received content from server at " + tmpDate + " . " + (tmpDate.getTime() - initDate.getTime()) + " taken ");
		
		/** If contentType is neither 'file' nor 'text' (only these values are allowed) **/
		if ( ! ("file".equalsIgnoreCase(contentType) || "text".equalsIgnoreCase(contentType)) ) {
			showError("DSCS01 : No content type is provided for signing. Only 'file' or 'text' types are allowed.");
			return;
		}
		
		/** Retrieve the certificate which is sent from the server **/
		serverCert = (DSCertificate)dscResponse.getParameter(DSCertificate.class); 
		
		/** If there is no certificate serial number which is sent from the server then, it is not a registered certificate **/ 
		if( serverCert == null || serverCert.getSerialNumber() == null ) {
			showError("DSCS02 : No certificate found/registered at the server side.");
			return;
		}
		
		tmpDate = new Date();
		logger.log("Attempting to read the certificate at " + tmpDate);
			
		// The keystore is read inside a privileged action. Any exception is only printed, so a
		// failed lookup shows up below as a null clientCert.
		AccessController.doPrivileged(
			new PrivilegedAction<Object>() {
				public Object run() {
					try {
						DSCUtil.initKeyStore(); // Initialize the client side keystore
						
						logger.log("Server side certificate serial number "+serverCert.getSerialNumber());
						// Find the certificate using serial number
						clientCert = DSCUtil.findBySerialNumber(serverCert.getSerialNumber());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}
		);
		
		// callOnFailure throws, so clientCert is never null past this block.
		if (clientCert == null) {
			String message = "DSCE01 : Signing failed due to client certificate initialization error due to one of the following reasons:\n\n"
				+ " 1. No DSC is plugged in the system.\n"
				+ "2. The plugged DSC is not matching with the registered DSC.\n"
				+ "3.The plugged DSC already has been revoked.\n"
				+ "4.The system has been restarted after installation of DSC driver.";
			callOnFailure(message);
		}

		logger.log("CRL Check starts at "+new Date()+" . "+(new Date().getTime() - tmpDate.getTime()));
		// Starts from the server's flag; a response code that matches none of the branches below
		// leaves this value in place.
		clientCert.setRevokedWSCheckStatus(serverCert.isRevokedWSCheckStatus());
	
		DSCRequestResponse isRevokeddscRequest = new DSCRequestResponse("isRevoked");
		isRevokeddscRequest.addParameter(DSCertificate.class.getName(),clientCert);
		DSCRequestResponse isRevokeddscResponse = requestServer(isRevokeddscRequest);
		// This server date, not the local clock, is used for the validity check and is passed on
		// for file signing.
		Date serverDate = (Date) isRevokeddscResponse.getParameter("serverDate");
		String responseCode=(String)isRevokeddscResponse.getParameter("crlWebserviceStatus");
		System.out.println("CRL local Web service call ====="+responseCode);
				// Only REVOKED and NOT_REVOKED set the flag true, meaning the server gave a
				// definite answer; REVOKED also ends the run. Every other listed code sets it
				// false, which makes the local CRL check below run.
				if(CertRevokedConstants.CDP_POINT_DOES_NOT_EXIT.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(false);
				}else if(CertRevokedConstants.CRL_NOT_FOUND.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(false);
				}else if(CertRevokedConstants.REVOKED.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(true);
					callOnFailure("DSCS_WS : CRL validation failed. The selected certificate is revoked by the CA.");
				}else if(CertRevokedConstants.NOT_REVOKED.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(true);
				} else if(CertRevokedConstants.CRL_VERIFIER_WEB_SERVICE_NOT_CALLED.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(false);
				} else if(CertRevokedConstants.CORRUPTED_CRL_FILE.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(false);
				} else if(CertRevokedConstants.CRL_FILE_NOT_UPDATED.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(false);
				} else if(CertRevokedConstants.CRL_CHECK_NOT_PERFORMED_DUE_TO_EXCEPTION.equals(responseCode)){
					clientCert.setRevokedWSCheckStatus(false);
				}
		     logger.log("CRL Check ends at "+new Date()+" . "+(new Date().getTime() - tmpDate.getTime())+" taken ");
			System.out.println("CRL Verification Web Service status : "+clientCert.isRevokedWSCheckStatus());
			// The local CRL check runs only when the server gave no definite revocation answer. A
			// result of "REVOKED" or "NETWORK ISSUE" ends the run; any other result lets signing
			// continue.
			if(!clientCert.isRevokedWSCheckStatus()){
			CRLManager crlManager=new CRLManager();
				
			if(crlManager.isCertRevoked(clientCert.getCertificate()).equals("REVOKED")){
				String message = "DSCS03 : CRL validation failed. The selected certificate is revoked by the CA.";
				callOnFailure(message);
			}
			else if(crlManager.isCertRevoked(clientCert.getCertificate()).equals("NETWORK ISSUE")){
				String message = "DSCS09 : Unable to Check Certifcate Revocation, Kindly Contact System Administration ";
				callOnFailure(message);
			}
			}
		
		// Checks the certificate against the date returned by the server.
		if (! DSCUtil.isCerificateValid(clientCert,serverDate)) {
			String message = "DSCS04 : The certificate ["+serverCert.getSerialNumber()+"] is no more valid. The certificate is either expired or revoked.";
			callOnFailure(message);
			}
		logger.log("Successfully read the certificate at "+new Date()+" . "+(new Date().getTime() - tmpDate.getTime())+" taken ");
		
		/** Certificate read **/

		boolean error = false;
		SignedContent signedContent = null;
		HashMap<Long,SignedContent> signedContentMap=null;
		
		// Reuses the first request object with the action set to "signed" so the signed result
		// goes back under the same "sign" request.
		dscRequest.addParameter("sign:action", "signed");
		
		System.out.println("INFO: Before signing contentType : " + contentType );
		
		tmpDate = new Date();
		logger.log("Content signing started at "+tmpDate);
		// signFile reads "serverDate" from this response, so it must be added before signing
		// starts.
		dscResponse.addParameter("serverDate", serverDate);
		try {
			if ("file".equalsIgnoreCase(contentType)) {
				signedContent = signFile(dscResponse);
			} else {
				
				// A content map takes precedence over single content. If neither is present,
				// nothing is signed and the request is sent without a SignedContent parameter.
				if ( dscResponse.getParameter("sign:contentMap") != null) {
					System.out.println("Signed content is multiple ----------------------------");
					signedContentMap = signMultipleText(dscResponse);
				}else if ( dscResponse.getParameter("sign:content") != null) {
					System.out.println("Signed content is single ----------------------------");
					signedContent = signText(dscResponse);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			callOnFailure(e.getMessage());
		} finally {
			serverCert = null;
			DSCUtil.destroyKeyStore();
		}
		if (error) {
			return;
		}
		logger.log("Content signing completed at "+new Date()+" . "+(new Date().getTime() - tmpDate.getTime())+" taken ");
		tmpDate = new Date();
		logger.log("Sending the signed content to server at "+tmpDate);
		
		// The parameter name is the same in every case; only the value changes, either a single
		// SignedContent or a map of them keyed by id.
		if ("file".equalsIgnoreCase(contentType)) {
			dscRequest.addParameter(SignedContent.class.getName(), signedContent);
		} else {
			if (dscResponse.getParameter("sign:contentMap") != null) {
				System.out.println(" multiple signed content map size ----------------------------"+signedContentMap.size());
				dscRequest.addParameter(SignedContent.class.getName(), signedContentMap);
			}else if ( dscResponse.getParameter("sign:content") != null) {
				dscRequest.addParameter(SignedContent.class.getName(), signedContent);
			}
		}
		// The response from posting the signed content replaces the earlier one; onSuccess runs
		// only if it reports no error.
		dscResponse = requestServer(dscRequest);
		if(dscResponse.isError()) {
			showError("DSCS06 : Signing failed ! Please verify if the server is running.");
			return;
		}		
		
		logger.log("Content sending completed at "+new Date()+" . "+(new Date().getTime() - tmpDate.getTime())+" taken ");
		logger.log("Signing process completed in "+(new Date().getTime() - initDate.getTime())+".");

		/** Signing is completed here **/
		onSuccess();
	}
	
	/**
	 * Signs each text in the server's "sign:contentMap" with clientCert and stores each result
	 * under the same Long key. An empty map gives an empty result. A null clientCert, meaning sign
	 * did not find a certificate, throws the same DSCE01 message that sign shows.
	 */
	public HashMap<Long,SignedContent> signMultipleText(DSCRequestResponse dscResponse) throws DSCException, IOException {
		
		HashMap<Long,String> mapOfContent=(HashMap<Long, String>) dscResponse.getParameter("sign:contentMap");		
		Iterator<Map.Entry<Long,String>> iter= mapOfContent.entrySet().iterator();
		
		if (this.clientCert != null) {
			HashMap<Long,SignedContent> signedContentMap=new HashMap<Long,SignedContent>();
		    while (iter.hasNext()) {    
		    	Map.Entry<Long,String> mEntry= iter.next();
		    	System.out.println(mEntry.getKey()+" : " + mEntry.getValue());
		    	signedContentMap.put(mEntry.getKey(), signText(mEntry.getValue(), clientCert));
		    }
		    return signedContentMap;
		} else {
			throw new DSCException("DSCE01 : Signing failed due to client certificate initialization error due to one of the following reasons:\n\n"
					+ " 1. No DSC is plugged in the system.\n"
					+ "2. The plugged DSC is not matching with the registered DSC.\n"
					+ "3.The plugged DSC already has been revoked.\n"
					+ "4.The system has been restarted after installation of DSC driver.");
		}
		
	}
	
	
	
	/**
	 * Reads "sign:content" and signs it with clientCert, without Base64 encoding. The logged
	 * length is in characters, and a null content is passed through to the signing call.
	 */
	public SignedContent signText(DSCRequestResponse dscResponse) throws DSCException, IOException {
		String content = (String)dscResponse.getParameter("sign:content");
		System.out.println("INFO: Before signing content : " + (content  == null ? "null" : content.length() + " characters)"));
		
		if (this.clientCert != null) {
			return signText(content, this.clientCert);				
		} else {
			throw new DSCException("DSCE01 : Signing failed due to client certificate initialization error due to one of the following reasons:\n\n"
				+ " 1. No DSC is plugged in the system.\n"
				+ "2. The plugged DSC is not matching with the registered DSC.\n"
				+ "3.The plugged DSC already has been revoked.\n"
				+ "4.The system has been restarted after installation of DSC driver.");
		}
	}

	/**
	 * Looks the certificate up in the client keystore by serial number, so the keystore must
	 * already be initialized.
	 */
	public SignedContent signText(String text, BigInteger serialNo) throws DSCException, IOException {
		DSCertificate cert = DSCUtil.findBySerialNumber(serialNo);
		return signText(text, cert);
	}
	
	public SignedContent signText(String text, BigInteger serialNo, boolean encodeB64) throws DSCException, IOException {
		DSCertificate cert = DSCUtil.findBySerialNumber(serialNo);
		return signText(text, cert, encodeB64);
	}
	
	/**
	 * Defaults to no Base64 encoding of the result.
	 */
	public SignedContent signText(String text, DSCertificate cert) throws DSCException, IOException {
		return signText(text, cert, false);
	}

	public SignedContent signText(String text, DSCertificate cert, boolean encodeB64) throws DSCException, IOException {
		return DSCUtil.signText(text, cert, encodeB64);
	}
	
	/**
	 * Page number and coordinates are read only when both are present; otherwise page 0 and null
	 * coordinates are passed on. "sign:visibility" must be present, because unboxing a missing
	 * Boolean throws NullPointerException. The client certificate is looked up again by serial
	 * number here rather than taken from the field. Remarks default to "Approved".
	 */
	public SignedContent signFile(DSCRequestResponse dscResponse) throws DSCException, IOException {
		int pageNumber=0;
		String coOrdinates=null;
		byte[] content= (byte[]) dscResponse.getParameter("sign:content");
		String remarks=(String) dscResponse.getParameter("sign:remarks");
		boolean visibility=(Boolean) dscResponse.getParameter("sign:visibility");
		Date serverdate =(Date) dscResponse.getParameter("serverDate");
		
		if(dscResponse.getParameter("sign:coordinate") !=null && dscResponse.getParameter("sign:pageNumber")!=null){
			pageNumber=(Integer) dscResponse.getParameter("sign:pageNumber");
			coOrdinates=(String) dscResponse.getParameter("sign:coordinate");
		}
		
		DSCertificate serverCert= (DSCertificate) dscResponse.getParameter(DSCertificate.class);
		DSCertificate clientCert = DSCUtil.findBySerialNumber(serverCert.getSerialNumber());
		System.out.println("Length of content going to sign-----"+content.length);
		/** Sign the file **/
		return signFile(content, clientCert,(remarks == null ? "Approved": remarks),visibility,pageNumber,coOrdinates,serverdate);
	}
	/**
	 * Passes every argument unchanged to DSCUtil.signFile; the reason argument carries the remarks
	 * text.
	 */
	private SignedContent signFile(byte[] content, DSCertificate clientCert, String reason, boolean visibility, int pageNumber, String coOrdinates,Date serverdate)  throws DSCException {
		return DSCUtil.signFile(content, clientCert, reason, visibility, pageNumber,coOrdinates,serverdate);
	}

	/**
	 * Passes a boolean value to javascript method.
	 * @param returnValue
	 * @param functionName
	 */
	private void passToWindow(boolean returnValue, String functionName){
		
		// If the page window is unavailable, the function is silently not called.
		JSObject win = JSObject.getWindow(this);
		
		if (win != null){
		    win.call(functionName, new Boolean[] { Boolean.valueOf(returnValue) });
		}
		
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
	
	/**
	 * Dropping both certificate references means a later start has to run the lookup again.
	 */
	@Override
	public void destroy() {
		super.destroy();
		clientCert=null;
		serverCert=null;
	}

	@Override
	public void stop() {
		super.stop();
		clientCert=null;
		serverCert=null;
	}

	/**
	 * Builds a map of four coordinate values and prints each one; it does not touch signing.
	 */
	public static void main(String[] args) {
		try {
			
			HashMap<String,Float> coOrdinates = new HashMap<String,Float> ();
			coOrdinates.put("height",Float.valueOf("10.0"));
			coOrdinates.put("width",Float.valueOf("145.0"));
			coOrdinates.put("x",Float.valueOf("182.0"));
			coOrdinates.put("y",Float.valueOf("10.0"));
			
			System.out.println(coOrdinates.get("height"));
			System.out.println(coOrdinates.get("width"));
			System.out.println(coOrdinates.get("x"));
			System.out.println(coOrdinates.get("y"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the page's onSuccess function with no arguments, if a window object is available.
	 */
	private void onSuccess(){
		JSObject win = JSObject.getWindow(this);
		if (win != null){
		    win.call("onSuccess", new String[] {});
		}
	}
	
	/**
	 * Passes the failure message as the only argument to the page's onFailure function.
	 */
	private void onFailure(String msg){
		JSObject win = JSObject.getWindow(this);
		if (win != null){
		    win.call("onFailure", new String[] { msg });
		}
	}
	/**
	 * Shows the dialog, notifies the page, closes the client keystore, then throws, so each call ends
	 * the current signing run.
	 */
	private void callOnFailure(String message)throws DSCException{
		DSCUtil.destroyKeyStore();
		JOptionPane.showMessageDialog(this, message);
		onFailure(message);
		throw new DSCException(message);
	}
	
	/**
	 * Hashes the text's bytes in the platform default charset and returns lowercase hex: 32 bytes
	 * become 64 characters. If SHA-256 is unavailable, it returns null.
	 */
	public static  String SHA256 (String text) {
		try{
		    MessageDigest md = MessageDigest.getInstance("SHA-256");
		    byte[] array = md.digest(text.getBytes());
		    StringBuffer sb = new StringBuffer();
		    for (int i = 0; i < array.length; ++i) {
		      // OR-ing with 0x100 forces three hex digits, and substring drops the first one,
		      // keeping a leading zero. For example, byte 0x0A becomes 0x10A, then "10a", then
		      // "0a".
		      sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		   }
		    return sb.toString();
		}catch(NoSuchAlgorithmException e){
		}
		return null;
	}
}
