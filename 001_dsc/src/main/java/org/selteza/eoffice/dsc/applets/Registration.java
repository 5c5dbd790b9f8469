package org.selteza.eoffice.dsc.applets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import netscape.javascript.JSObject;

import org.selteza.eoffice.dsc.CRLManager;
import org.selteza.eoffice.dsc.DSCException;
import org.selteza.eoffice.dsc.DSCertificate;
import org.selteza.eoffice.dsc.crl.CertRevokedConstants;
import org.selteza.eoffice.dsc.servlet.DSCRequestResponse;
import org.selteza.eoffice.dsc.util.DSCUtil;

/**
 * Registration.java : Applet class to handle the registration process.
 * It will load all the certificates from the user store.
 * Then allow the user to choose a certificate and register the DSC.
 */
public class Registration extends AbstractDSCApplet implements ActionListener {

	private static final long serialVersionUID = -2828917350195605397L;
	Font obFont = new Font("tahoma", Font.PLAIN, 11);
	Font obTitle = new Font("tahoma", Font.BOLD, 11);
	private Container obContainer;
	private JTable tblCertificates = null; 
	private JButton cmdRegister = null;
	private List<DSCertificate> certificates;
	private DSCertificate certSelected = null;

	public void init() {
	    super.init();
		setSize(420,130);
		try {
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initComponents() {
		Color obBg = new Color(153, 174, 201);
		obContainer =  getContentPane(); 
		obContainer.setBackground(obBg);
		obContainer.setLayout(new BorderLayout());

		JLabel lblTitle = new JLabel();
		lblTitle.setSize(new Dimension(370, 40));
		lblTitle.setFont(obTitle);
		lblTitle.setForeground(Color.WHITE);
		lblTitle.setText("<html>&nbsp;DSC Enrollment</html>");
		
		// Reload all certificates from the user store.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
		    public Object run(){
                try {
                    DSCUtil.initKeyStore();
                    certificates = DSCUtil.getAllCertificates();
                } catch(DSCException e) {
                    e.printStackTrace();
                }
		       return null;
		    }
		});
				
		// Now load the certificates with serial numbers.
		tblCertificates = loadCertificates();
		
		//Create the scroll pane and add the table to it. 
		JScrollPane obVertScroll = new JScrollPane(tblCertificates);

		cmdRegister = new JButton("Register");
		cmdRegister.setFont(obFont);
		cmdRegister.addActionListener(this);
		
		cmdRegister.setEnabled(tblCertificates.getModel() != null && tblCertificates.getRowCount() > 0);
		
		JPanel cmdPanel = new JPanel();
		cmdPanel.add(cmdRegister);
		
		JPanel tblPanel = new JPanel();
		tblPanel.add(new JLabel("No certificates found."));
		
		obContainer.add(lblTitle, BorderLayout.NORTH);
		obContainer.add(obVertScroll, BorderLayout.CENTER);
		
		if(tblCertificates.getModel() == null || !(tblCertificates.getRowCount() > 0))
		    obContainer.add(tblPanel, BorderLayout.CENTER);
		
		obContainer.add(cmdPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Loads the certificate store into the GUI table.
	 * 
	 * @return JTable instance.
	 */
	public JTable loadCertificates(){
	    String rowData[][] = null;
	    String header[] = {"#", "Serial No", "Issued To", "Issued By", "Type","Expiry Date"};
	    try {
    	    if(certificates != null && certificates.size() > 0)
    	        rowData = DSCUtil.listToStringArray(certificates, 
    	            new String[]{"serialNumber", "issuedTo", "issuer", "usageDescription", "notAfter"}, true);
	    } catch(ArrayIndexOutOfBoundsException e){
	        e.printStackTrace();
	        showMessage("DSCR01 : No certificate found in the system keystore.");
	    } catch(SecurityException e){
	        e.printStackTrace();
	    } catch(Exception e){
	        e.printStackTrace();
	    }
	    // Create the table for loading the certificates.
	    JTable table = new JTable(new KeyTable(header, rowData));	    
		table.setPreferredScrollableViewportSize(new Dimension(350, 30));
		table.setFillsViewportHeight(true);
		table.setFont(obFont);
		return table;
	}		

	/**
	 * Handle all ActionEvent. 
	 * (Currently interested in the click event for Register button.)
	 */
	public void actionPerformed(ActionEvent actionEvent){
		try {
			// Ignore all events except REGISTER BUTTON CLICK.
    		if(!actionEvent.getActionCommand().equals(cmdRegister.getActionCommand()))
    			return;
    
    		// Get the row number of the selected row in the table.
    		int row = tblCertificates.getSelectedRow();
    		if(row < 0){
    		    /**
    		     * This error will occur only when no rows are displayed in the
    		     * table or when no rows of the certificate store are selected.
    		     */
    			showMessage("DSCR02 : Please select a valid certificate from the list.");
    			return;
    		}

    		// Retrieve the serial number of the certificate selected by the user.
    		final String serialNumber = (String) tblCertificates.getValueAt(row, 1);
    		// Just verify whether serial number is valid before loading the certificate.
    		if(serialNumber == null || "".equals(serialNumber.trim())){
                showMessage("DSCR03 : The certificate without serial number can not be registered.");
                return;
    		}

    		// Call the utility method to load the certificate.
    		final BigInteger bigIntSno = new BigInteger(serialNumber);
    		AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run(){
                    certSelected = null;
                    try {
                        DSCUtil.initKeyStore();
                        certSelected = DSCUtil.findBySerialNumber(bigIntSno);
                    } catch(DSCException e) {
                        e.printStackTrace();
                    }
                   return null;
                }
            });

    		// First verify whether the requested certificate was loaded properly.
    		if(certSelected == null){
    			showMessage("DSCR04 : The selected certificate could not be read from the system.\n "
    					+ "Please check if the token has been inserted properly in the system.");
    			return;
    		}
    		
    		// Check whether loaded certificate contains the public and private key.
    		if(certSelected.getPublicKey() == null || certSelected.getPrivateKey() == null){
    			showMessage("DSCR05 : The certificate inserted is not valid for registration.\n "
    					+ "One of the certificate keys are missing.");
    			return;
    		}
    		
    		// Check whether Certificate can be used for digital signing.
    		try{
    			System.out.println("System is checking signing capabilities for the selected "+
    					"certificate ["+ serialNumber + "]" + " Usage ["+ certSelected.getUsageType() +"] Description [" + certSelected.getUsageDescription() + "]");
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		if(DSCUtil.isValidForSigning(certSelected.getSigAlgName(), certSelected.getPrivateKey(),
    				certSelected.getPublicKey()))
    		{	
    			DSCUtil.destroyKeyStore();
    			register(certSelected);
    		} else {
    			DSCUtil.destroyKeyStore();
    			showMessage("DSCR06 : The selected certificate can not be used for digital signing.");
    		}
    	}

		catch(Exception e){
			// Display the error message.
		    e.printStackTrace();
		    String excep = e.getMessage();
		    if(excep != null && excep.startsWith("The action was cancelled"))
		    {
	    		showMessage("The action was cancelled by the user. ");
	    		onFailure(e.getMessage());
	    		return;			    	
		    }
		    
			showMessage("DSCR07 : Registration failed due to internal error.");
		}		
	}

	/**
	 * Register a loaded certificate selected by the user.
	 * 
	 * @param cert the selected certificate.
	 */
	public void register(DSCertificate cert) {
		try {
			// Verify a certificate is selected.
		    if(cert == null) {
				showError("DSCR08 : An invalid certificate or no certificate is selected.");
                return;
		    } 
			
		    // Validate X509 certificate to check its validity and the
			// chain of certificates.
			if(!cert.isAuthentic()){
				showError("DSCR10 : System is unable to identify certificate due to one of "
						+ "the following reasons.\n\n"
						+ "1. Verify whether eToken or Smartcard is inserted.\n"
						+ "2. Check you have selected a correct certificate.");
				return;
			}

			// Call the Web service method to check whether certificate is revoked by CA.
			DSCRequestResponse isRevokeddscRequest = new DSCRequestResponse("isRevoked");
		    isRevokeddscRequest.addParameter(DSCertificate.class.getName(), cert);
		    DSCRequestResponse isRevokeddscResponse = requestServer(isRevokeddscRequest);
			String responseCode = (String) isRevokeddscResponse.getParameter ( "crlWebserviceStatus" );
			
			Date serverDate = (Date) isRevokeddscResponse.getParameter ( "serverDate" );
			System.out.println("Server date is ---"+serverDate);
			
			System.out.println("CRL local Web service call ====="+responseCode);
			// Response code "001" marks the certificate as checked, "002" as revoked;
			// for any other code the local CRL check below is used.
			if(CertRevokedConstants.CDP_POINT_DOES_NOT_EXIT.equals(responseCode))
			{
				cert.setRevokedWSCheckStatus(false);
			}
			else
			if(CertRevokedConstants.CRL_NOT_FOUND.equals(responseCode))
			{
				cert.setRevokedWSCheckStatus(false);
			}
			else
			if(CertRevokedConstants.REVOKED.equals(responseCode))
			{
				cert.setRevokedWSCheckStatus(true);
				showError("DSCR_WS : CRL validation failed. " +
						"The selected certificate is revoked by the CA.");
				return;
			}
			else
			if(CertRevokedConstants.NOT_REVOKED.equals(responseCode))
			{
				cert.setRevokedWSCheckStatus(true);
			}
			
			else
			if(CertRevokedConstants.CRL_VERIFIER_WEB_SERVICE_NOT_CALLED.equals(responseCode))
			{
				cert.setRevokedWSCheckStatus(false);
			}
			
			else
			if ( CertRevokedConstants.CORRUPTED_CRL_FILE.equals(responseCode) )
			{
				cert.setRevokedWSCheckStatus(false);
			}
				
			else if(CertRevokedConstants.CRL_FILE_NOT_UPDATED.equals(responseCode)){
				cert.setRevokedWSCheckStatus(false);
			}
			else if(CertRevokedConstants.CRL_CHECK_NOT_PERFORMED_DUE_TO_EXCEPTION.equals(responseCode)){
				cert.setRevokedWSCheckStatus(false);
			}
				
		    // Verify the certificate against the CA's revocation list.
		    // Certificate will be validated only if its not validated through Web Service.
			System.out.println("CRL Verification Web Service status :  "+cert.isRevokedWSCheckStatus());
			if(!cert.isRevokedWSCheckStatus())
			{
				CRLManager crlManager = new CRLManager();
				if (crlManager.isCertRevoked(cert.getCertificate()).equals("REVOKED")){
				   showError("DSCR11 : CRL validation failed. " +
						"The selected certificate is revoked by the CA.");
				   return;
				}
				else if (crlManager.isCertRevoked(cert.getCertificate()).equals("NETWORK ISSUE")){
					showError("DSCS09 : Unable to Check Certifcate Revocation, Kindly Contact System Administration ");
					return;
				}
			}
			
			// Verify whether certificate is valid for registration.
			if(!cert.isValid(serverDate)) {
				showError("DSCR09 : The selected certificate is not valid any more." +
            			  "Check your system date and certificate validity.");
	            return;
			}

			// Now request the server for registration.
			DSCRequestResponse dscRequest = new DSCRequestResponse("register");
			dscRequest.addParameter(DSCertificate.class.getName(), cert);
			
			DSCRequestResponse dscResponse = requestServer(dscRequest);
			
			if(!"success".equalsIgnoreCase((String) dscResponse.getParameter("status"))){
				showError((String) dscResponse.getParameter("response"));
                return;
		    }	
			
			showMessage("DSCR12 : The DSC has been registered successfully.");
			
			// If the registration process is success, then callback the registration page.
			onSuccess();
		}
		catch(DSCException e){
			e.printStackTrace();
			showError("DSCR07 : Registration failed due to internal error.\n" + e.getMessage());
			onFailure(e.getMessage());
		}		
	}
	
	/**
	 * Communicate with the server by sending the serialized Java object.
	 * @param dscRequest the request to send.
	 * @return true if the server reports success.
	 */
	public boolean process(DSCRequestResponse dscRequest) {
		DSCRequestResponse dscResponse = requestServer(dscRequest);
		return ((String)dscResponse.getParameter("status")).
		equalsIgnoreCase("success");
	}
	
	/**
	 * Notify the calling page on successful registration.
	 */
	private void onSuccess() {
	    JSObject win = JSObject.getWindow(this);
	    if(win != null)
            win.call("onSuccess");
	}
	
	/**
     * Notify the calling page on  registration failure.
     * @param msg failure message.
     */
    public void onFailure(String msg) {
        JSObject win = JSObject.getWindow(this);
        if(win != null)
            win.call("onFailure", new String[]{msg});
    }
	


	class KeyTable extends AbstractTableModel {
	    private String[] columns;
	    private String [][] rowData; 

	    public KeyTable(String[] columns, String[][] rowData){
	        this.columns = columns;
	        this.rowData = rowData; 
	    }
	    public String[] getColumns() {return columns;};

	    public void setColumns(String[] columns) {
	        this.columns = columns;
	    }

	    public String[][] getRowData() {
	        return rowData;
	    }

	    public void setRowData(String[][] rowData) {
	        this.rowData = rowData;
	    }

	    public int getColumnCount() { 
	        if(columns == null)
	            return -1;
	        return columns.length; 
	    }

	    public int getRowCount() { 
	        if(rowData == null)
	            return -1;
	        return rowData.length; 
	    }

	    public String getColumnName(int col) { 
	        return columns[col]; 
	    }

	    public Object getValueAt(int row, int col) { 
	        return rowData[row][col]; 
	    }
	}
	
	
	/**
	 * Destroy all graphical components.
	 */
	public void destroy() {
		super.destroy();
		obContainer = null;
		tblCertificates = null; 
		cmdRegister = null;
        certificates = null;
	}	
	
	public void start() {
		super.start();
		initComponents();
	}
    
	public void stop() {
	    super.stop();
	    certificates = null;
	}
	
	/**
	 * Read a serialized Java object from the given bytes.
	 * @param bytes the serialized object.
	 * @return the deserialized object.
	 */
	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		    ByteArrayInputStream b =  new ByteArrayInputStream(bytes);
		    ObjectInputStream o = new ObjectInputStream(b);
		    return o.readObject();
		  }
	
	public static void main( String [] x) throws DSCException, FileNotFoundException, IOException, ClassNotFoundException
	{
		
		
	}

	/**
	 * Convert a BigInteger object into Hexadecimal string.
	 * @param d the big integer value.
	 * @return the equivalent hex string.
	 */
	public static String decimal2hex(BigInteger d) {
	   
	   String digits = "0123456789ABCDEF";
	   if (d.signum() == 0) return "0";
	   String hex = "";
	   
	   while (d.bitCount()>0) {
	      
	      BigInteger digit = d.mod(new BigInteger("16"));
	      hex = digits.charAt(digit.intValue()) + hex;
	      d = d.divide(new BigInteger("16"));
	   }
	   return hex;
	}
	
	/**
	 * Convert a Hexadecimal string to BigInteger object.
	 * 
	 * @param s the hex string.
	 * @return  BigInteger object.
	 */
	public static BigInteger hex2decimal(String s) {
	      
	      String digits = "0123456789ABCDEF";
	      s = s.toUpperCase();
	      BigInteger bint = new BigInteger("0");
	      for (int i = 0; i < s.length(); i++) {
	         char c = s.charAt(i);
	         int d = digits.indexOf(c);
	         bint = bint.multiply(new BigInteger("16")).add(new BigInteger(Integer.toString(d)));
	      }
	      return bint;
	 }


}
