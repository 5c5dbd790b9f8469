package org.selteza.eoffice.dsc.crl;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.math.BigInteger;
import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public class dscWSClient {
	
	
	/** To Check the certificate in the Revocation List, falling back to the secondary
	 * web service when the primary one fails
	 * @param serialNumber
	 * @param CDPPoint
	 * @param primaryCrlURL
	 * @param secondaryCrlURL
	 * @param requestURL
	 * @return the response code of the web service, or CRL_VERIFIER_WEB_SERVICE_NOT_CALLED
	 */
	public String isRevoked(BigInteger serialNumber, String CDPPoint, String primaryCrlURL, String secondaryCrlURL, String requestURL) {
		String responseCode  = null;
		
		try {
			//Primary WebService call
			Client client = Client.create();
			WebResource webResource = client.resource(getBaseURI(primaryCrlURL));

			Form form = new Form();
			form.add("serialNumber", serialNumber);
			form.add("hostURL", CDPPoint);
			form.add("requestURL", requestURL);

			ClientResponse response = webResource.path("rest").path("CRLCheck").path("CRLState").type("application/x-www-form-urlencoded").post(ClientResponse.class, form);
			if (response.getStatus() >= 300) {
				throw new UniformInterfaceException(response);
			}
			return response.getEntity(String.class);  
		} catch(Exception e) {
			try {
				System.out.println("Going to call secondary web service");
				//Secondary Webservice call
				Client client = Client.create();
				WebResource webResource = client.resource(getBaseURI(secondaryCrlURL));

				Form form = new Form();
				form.add("serialNumber", serialNumber);
				form.add("hostURL", CDPPoint);
				form.add("requestURL", requestURL);

				ClientResponse response = webResource.path("rest").path("CRLCheck").path("CRLState").type("application/x-www-form-urlencoded").post(ClientResponse.class, form);
				if (response.getStatus() >= 300) {
					throw new UniformInterfaceException(response);
				}
				return response.getEntity(String.class);  				
			} catch (Exception ex) {
				ex.printStackTrace();
				responseCode = CertRevokedConstants.CRL_VERIFIER_WEB_SERVICE_NOT_CALLED;
			}
		}
		return responseCode;
	}

	private static URI getBaseURI(String webServiceHostURL) {
		return UriBuilder.fromUri(webServiceHostURL).build();
	}
}
