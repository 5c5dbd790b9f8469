package org.selteza.eoffice.dsc.service;

import java.util.HashMap;

import org.selteza.eoffice.dsc.DSCException;
import org.selteza.eoffice.dsc.DSCertificate;
import org.selteza.eoffice.dsc.SignedContent;
import org.selteza.eoffice.dsc.servlet.DSCRequestResponse;

/** Interface for DSC Management
 */
public interface DSCManager {
	/** Register the certificate
	 * @param request
	 * @param cert
	 * @return
	 */
	public boolean register(DSCRequestResponse request, DSCertificate cert) throws DSCException;
	
	/** Verify the signed request
	 * @param resp
	 * @param content
	 * @param seed
	 * @return
	 */
	public boolean verifyLogin(DSCRequestResponse resp, SignedContent content, String seed) throws DSCException;

	/** Get the DSC certificate
	 * @param resp
	 * @return
	 * @throws DSCException 
	 */
	public DSCertificate getDSCertificate(DSCRequestResponse resp) throws DSCException;
	
	/** Signing 
	 * @param request
	 * @param content
	 * @return
	 */
	public boolean signing(DSCRequestResponse request, SignedContent content) throws DSCException;
	
	/** Multiple Document Signing 
	 * @param request
	 * @param contentMap
	 * @return
	 */
	public boolean signing(DSCRequestResponse request, HashMap<Long, SignedContent> contentMap) throws DSCException;	
}
