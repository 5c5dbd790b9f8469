/*
 * Receives Base64-encoded, Java-serialized DSCRequestResponse objects posted in the dscData
 * parameter, and answers with a serialized DSCRequestResponse on the response stream. doPost
 * records the application URL for the current thread. handleRequest then deserializes the request
 * through a class-name filter and, by reflection, calls the public method of this servlet named by
 * the request's request field, which builds the reply. Login, signing and registration delegate to
 * the DSCManager created in init, and state between the steps of a flow, such as the login seed
 * and the content to sign, lives in the HTTP session. Revocation checks go to the configured
 * primary and secondary CRL web services.
 */
package org.selteza.eoffice.dsc.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.selteza.eoffice.dsc.DSCException;
import org.selteza.eoffice.dsc.DSCertificate;
import org.selteza.eoffice.dsc.SignedContent;
import org.selteza.eoffice.dsc.crl.CertRevokedConstants;
import org.selteza.eoffice.dsc.crl.dscWSClient;
import org.selteza.eoffice.dsc.log.Logger;
import org.selteza.eoffice.dsc.service.DSCManager;
import org.selteza.eoffice.dsc.util.Base64Utils;
import org.selteza.eoffice.dsc.util.DSCUtil;

public class DSCServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	private static Map<String, String> actions;

	static {
		actions = new HashMap<String, String>();
		actions.put("register", "register");
		actions.put("authenticate", "authenticate");
		actions.put("sign", "sign");
	}

	/** The classes that a request of the applets holds; no other class is read from a request. */
	private static final Set<String> requestClasses = new HashSet<String>(Arrays.asList(DSCRequestResponse.class.getName(),
			DSCertificate.class.getName(), SignedContent.class.getName(), HashMap.class.getName(), String.class.getName(),
			Long.class.getName(), Number.class.getName(), byte[].class.getName(), X509Certificate[].class.getName(),
			"java.security.cert.Certificate$CertificateRep"));

	private static final Logger logger = Logger.getLogger(DSCServlet.class);

	/**
	 * Stays null when the dscManagerClass init parameter is absent or blank, or when instantiation
	 * fails; init only logs the exception and carries on.
	 */
	private DSCManager dscManager = null;
	private String primaryCrlURL = null;
	private String secondaryCrlURL = null;
	/**
	 * The servlet instance serves many threads at once, so the split request URL is kept per
	 * thread. doPost sets it, and isRevoked reads element 0 later on the same thread.
	 */
	private final ThreadLocal<String[]> requestURL = new ThreadLocal<String[]>();
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String dscManagerClassName = getInitParameter("dscManagerClass");
		if (dscManagerClassName != null && !dscManagerClassName.trim().equals("")) {
			try {
				// The named class must implement DSCManager and have a public no-argument
				// constructor, which newInstance calls.
				dscManager = (DSCManager)Class.forName(dscManagerClassName).newInstance();
				System.out.println("DSC Manager Found ========== : " + dscManager);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//Two web service URLs
		this.primaryCrlURL = getInitParameter("PrimaryCRLWebService");
		this.secondaryCrlURL = getInitParameter("SecondaryCRLWebService");

		if(this.primaryCrlURL != null || this.secondaryCrlURL != null) {
			System.out.println("CRL WEb service URL may or may not be presented --- ");
		}
		System.out.println("CRL WEb service URL ---checking " + this.primaryCrlURL);
		System.out.println("CRL WEb service URL --- " + this.secondaryCrlURL);
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("-----------------------In get Method -----------------------------");
		// A GET only ever gets this static HTML page; all DSC traffic arrives through doPost.
		PrintWriter pw = new PrintWriter(response.getWriter());
		pw.println("<html><head><title>Method not supported!</title><body><b>Method not supported!</b></body></html>");
		pw.flush();
		pw.close();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("-----------------------In doPost Method -----------------------------");
		String completeRequestURL = request.getRequestURL().toString();
		// split treats the servlet path as a regular expression. For a request URL ending in
		// /app/dsc with servlet path /dsc, the result is one element holding everything before
		// /dsc, which is the application's base URL.
		requestURL.set(completeRequestURL.split(request.getServletPath()));
		System.out.println("Complete application URL :: " + " " + requestURL.get()[0]);
		handleRequest(request, response);
	}
	
	@SuppressWarnings("unchecked")
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("Inside handleRequest");
		DSCRequestResponse dscReq = null;
		try {
			String inputData = request.getParameter("dscData");
			// A missing dscData parameter makes inputData null, and the resulting
			// NullPointerException lands in the outer catch, which sends a failure reply.
			byte[] bytes = Base64Utils.decode(inputData.getBytes());
			try {
				ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Only class names listed in requestClasses are resolved. Any other class
						// in the stream raises InvalidClassException before it is loaded, and the
						// inner catch logs it.
						if (!requestClasses.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "not a class of a DSC request");
						}
						return super.resolveClass(desc);
					}
				};
				dscReq = (DSCRequestResponse)objectInputStream.readObject();
			} catch(Exception ex) {
				System.out.println("***************** error while reading data *********************");
				ex.printStackTrace();
			}
			// Any read failure leaves dscReq null. The empty replacement has a null request name,
			// so getMethod below throws and the outer catch sends a failure reply.
			if (dscReq == null) {
				dscReq = new DSCRequestResponse();
			}
			logger.log("=================================##### REQUEST #####==================================");
			logger.log("handleRequest#authenticate:action = " + request.getParameter("authenticate:action"));
			// Set here because these transient fields never travel through the object stream;
			// authenticate and sign cast getWebRequest to HttpServletRequest to reach the session.
			dscReq.setWebRequest(request);
			dscReq.setWebResponce(response);
			dscReq.setPrincipalName(request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null);
			System.out.println("handleRequest...");
			logger.log("Request Method=" + request.getMethod() + ", request=" + dscReq.getRequest() + "," + dscReq.getRequest() + ":action" + "=" + dscReq.getParameter(dscReq.getRequest() + ":action"));
			// Finds a public method of this class named by the request field that takes one
			// DSCRequestResponse, such as register, authenticate, sign or isRevoked. A name with
			// no such method throws NoSuchMethodException, which is handled below.
			Method method = getClass().getMethod(dscReq.getRequest(), DSCRequestResponse.class);
			DSCRequestResponse dscResp = (DSCRequestResponse)method.invoke(this, dscReq);
			logger.log("Response : status=" + (dscResp.getStatus()) + ", response=" + dscResp.getResponse());
			logger.log("=================================##### RESPONSE #####==================================");
			
			// The reply is written as a plain object stream, without the Base64 step used for the
			// incoming data.
			ObjectOutputStream oos = new ObjectOutputStream(response.getOutputStream());
			oos.writeObject(dscResp);
		} catch(Exception e) {
			e.printStackTrace();
			DSCRequestResponse failure = new DSCRequestResponse();
			failure.addParameter(DSCRequestResponse.STATUS, DSCRequestResponse.STATUS_FAILURE);
			// Method.invoke wraps exceptions from the called method in InvocationTargetException,
			// so getCause puts the underlying error into the message.
			failure.addParameter(DSCRequestResponse.RESPONSE, "The request could not be handled: " + (e.getCause() != null ? e.getCause() : e));
			new ObjectOutputStream(response.getOutputStream()).writeObject(failure);
		}
		System.out.println("End OF handleRequest");
	}

	/** Register DSC certificate in server
	 * @param request
	 * @return
	 */
	public DSCRequestResponse register(DSCRequestResponse request) {
		// Takes the first parameter whose class is exactly DSCertificate; cert is null when the
		// request holds none, and it is passed on as is.
		DSCertificate cert = (DSCertificate)request.getParameter(DSCertificate.class);
		String status = "success";
		String response = "Certificate registered successful.";
		try {
			// Only DSCException becomes a failure reply here; other exceptions propagate through
			// invoke to the catch in handleRequest.
			dscManager.register(request, cert);
		} catch(DSCException e) {
			status = "failure";
			response = "Certificate registration failed.\n Reason :" + e.getMessage();
			e.printStackTrace();
		}
		DSCRequestResponse dscResponse = new DSCRequestResponse();
		dscResponse.addParameter(DSCRequestResponse.STATUS, status);
		dscResponse.addParameter(DSCRequestResponse.RESPONSE, response);
		return dscResponse;
	}

	/** Login and Authenticate.
	 * @param request
	 * @return
	 * @throws DSCException
	 */
	public DSCRequestResponse authenticate(DSCRequestResponse request) throws DSCException {
		String clientSeed = null;
		// getSession creates a session if none exists, so the seed stored at login is available to
		// a later verify call from the same client session.
		HttpSession session = ((HttpServletRequest)request.getWebRequest()).getSession();
		DSCRequestResponse resp = new DSCRequestResponse();
		resp.addParameter(DSCRequestResponse.STATUS, DSCRequestResponse.STATUS_SUCCESS);
		String action = (String)request.getParameter("authenticate:action");
		logger.log("authenticate(DSCRequestResponse request)#authenticate:action = " + action);
		if("login".equals(action)) {
			DSCertificate cert = null;
			// The seed goes both to the client and into the session; the verify step checks the
			// signed content against the session copy.
			clientSeed = DSCUtil.getRandomSeed(12);
			try {
				cert = dscManager.getDSCertificate(request);
			} catch(DSCException e) {
				// On failure the reply carries no seed, and the session is left unchanged.
				setError(resp, e.getMessage());
				return resp;
			}
			// add data to response
			resp.addParameter(DSCertificate.class.getName(), cert);
			resp.addParameter("dsc:login-seed", clientSeed);
			session.setAttribute("dsc:login-seed", clientSeed);
		} else if("verify".equals(action)) {
			SignedContent content = (SignedContent)request.getParameter(SignedContent.class);
			// Null when no login step ran in this session; it is passed to verifyLogin as is.
			clientSeed = (String)session.getAttribute("dsc:login-seed");
			if(!dscManager.verifyLogin(request, content, clientSeed)) {
				// addParameter replaces the success status set earlier, because parameters is a
				// HashMap. An action other than login or verify gets back only the success status.
				resp.addParameter(DSCRequestResponse.STATUS, DSCRequestResponse.STATUS_FAILURE);
			}
		}
		logger.log("authenticate(DSCRequestResponse request)#beforeExit");
		return resp;
	}

	/** Signing
	 * @param request
	 * @return
	 * @throws DSCException
	 */
	public DSCRequestResponse sign(DSCRequestResponse request) throws DSCException {
		System.out.println("Start of sign");
		String status = "success";
		String response = "Signing done successful.";
		String action = (String)request.getParameter("sign:action");
		HttpSession session = ((HttpServletRequest)request.getWebRequest()).getSession();
		DSCRequestResponse resp = new DSCRequestResponse();
		resp.addParameter(DSCRequestResponse.STATUS, DSCRequestResponse.STATUS_SUCCESS);
		// The source step hands the client what to sign, read from session attributes set outside
		// this servlet; the signed step accepts the signed result.
		if("source".equals(action)) {
			System.out.println("Before signing");
			DSCertificate cert = null;
			
			try {
				cert = dscManager.getDSCertificate(request);
			} catch(DSCException e) {
				setError(resp, e.getMessage());
				return resp;
			}
			// add data to response
			resp.addParameter(DSCertificate.class.getName(), cert);
			System.out.println("INFO-In DSCServlet content for signing " + (session.getAttribute("sign:content") == null ? "null" : "not null"));
			// Single content takes precedence; the content map is sent only when no single content
			// is in the session.
			if(session.getAttribute("sign:content") != null) {
				resp.addParameter("sign:content", session.getAttribute("sign:content"));
			} else if(session.getAttribute("sign:contentMap") != null) {// Multiple document signing
				resp.addParameter("sign:contentMap", session.getAttribute("sign:contentMap"));
			}
			if(session.getAttribute("sign:content-type") != null) {
				resp.addParameter("sign:content-type", session.getAttribute("sign:content-type"));
				if("file".equals(session.getAttribute("sign:content-type"))) {
					// Coordinate and page number go out only as a pair, while visibility and
					// remarks are added even when null.
					if(session.getAttribute("sign:coordinate") != null && session.getAttribute("sign:pageNumber") != null) {
						resp.addParameter("sign:coordinate", session.getAttribute("sign:coordinate"));
						resp.addParameter("sign:pageNumber", session.getAttribute("sign:pageNumber"));
					}
					resp.addParameter("sign:visibility", session.getAttribute("sign:visibility"));
					resp.addParameter("sign:remarks", session.getAttribute("sign:remarks"));
				}
			} else {
				// The certificate and any content already added stay in the reply; only the status
				// and message change to failure.
				setError(resp, "No content type defined for signing by the server.");
			}
			System.out.println("before completing signing");
			// Only the single content is removed. The content map and the content type stay in the
			// session, and the signed step relies on them to choose its branch.
			session.removeAttribute("sign:content");
			System.out.println("Inside sign");
		} else if("signed".equals(action)) {
			System.out.println("Inside Multiple signing signed...");
			if(session.getAttribute("sign:content-type") != null) {
				// The presence of sign:contentMap in the session, not the shape of the request,
				// decides between single and multiple document signing.
				if(session.getAttribute("sign:contentMap") == null) { // single document signing
					SignedContent signedContent = (SignedContent)request.getParameter(SignedContent.class);
					// With no SignedContent in the request, dscManager is not called, and the
					// reply still reports success.
					if(signedContent != null) {
						session.setAttribute(SignedContent.class.getName(), signedContent);
						try {
							System.out.println("Inside single sign response...");
							dscManager.signing(request, signedContent);
						} catch(DSCException e ) {
							status = "failure";
							response = "Signing failed.\n Reason :" + e.getMessage();
							e.printStackTrace();
						}
					}
					// status and response keep their success values unless signing threw
					// DSCException.
					DSCRequestResponse dscResponse = new DSCRequestResponse();
					dscResponse.addParameter(DSCRequestResponse.STATUS, status);
					dscResponse.addParameter(DSCRequestResponse.RESPONSE, response);
					return dscResponse;
				} else {// Multiple Document signing	
					System.out.println("sign:contentMap session attribute is not null...");
					// The map is looked up by its key, the SignedContent class name, rather than
					// by value type.
					HashMap<Long, SignedContent> signedContentMap  = (HashMap<Long, SignedContent>)request.getParameter(SignedContent.class.getName());
					// When the map is missing, resp keeps its success status and carries no
					// response message.
					if(signedContentMap != null) {
						System.out.println("signedContentMap request parameter is not null..." + signedContentMap.size());
						session.setAttribute(SignedContent.class.getName(), signedContentMap);
						try {
							System.out.println("Inside Multiple sign response...");
							dscManager.signing(request, signedContentMap);
						} catch(DSCException e ) {
							status = "failure";
							response = "Signing failed.\n Reason :" + e.getMessage();
							e.printStackTrace();
						}
						// Overwrites the success status set at the start with the signing outcome.
						setResponse(resp, status, response);
					}
				}
			} else {
				// Without a session content type, the signed content is not processed at all.
				setError(resp, "Signed content could not received by server.");
			}
		}
		// An action other than source or signed gets back only the success status.
		return resp;
	}

	/** Set Error to response
	 * @param resp
	 * @param error
	 * @throws DSCException
	 */
	public void setError(DSCRequestResponse resp, String error) throws DSCException {
		setResponse(resp, DSCRequestResponse.STATUS_FAILURE, error);
	}
	
	/** Set Success to response
	 * @param resp
	 * @param message
	 * @throws DSCException
	 */
	public void setSuccess(DSCRequestResponse resp, String message) throws DSCException {
		setResponse(resp, DSCRequestResponse.STATUS_SUCCESS, message); 
	}

	/** Set status and message to response
	 * @param resp
	 * @param status
	 * @param message
	 * @throws DSCException
	 */
	public void setResponse(DSCRequestResponse resp, String status, String message) throws DSCException {
		// HashMap put replaces earlier values, so the last call decides the reply's status and
		// message; setError and setSuccess both come here.
		resp.addParameter(DSCRequestResponse.STATUS, status);
		resp.addParameter(DSCRequestResponse.RESPONSE, message);
	}
	
	/** Test the DSC certificate from the revocation list
	 * @param requestResponse
	 * @return
	 */
	public DSCRequestResponse isRevoked(DSCRequestResponse requestResponse) {
		// Null when the request holds no DSCertificate. The serial-number check below then throws,
		// and the catch replies with code 004.
		DSCertificate dsCertificate = (DSCertificate)requestResponse.getParameter(DSCertificate.class);
		String responseCodeWS = null;
		dscWSClient client = new dscWSClient();
		Date serverDate = new Date();
		System.out.println("Server Date and Time is ------------" + serverDate);
		DSCRequestResponse resp = new DSCRequestResponse();
		try {

			// serverDate goes into every reply, including the early and error returns.
			resp.addParameter("serverDate", serverDate);
			// With neither URL configured, no call is made and code 004 is returned.
			if(primaryCrlURL == null && secondaryCrlURL == null) {
				responseCodeWS = CertRevokedConstants.CRL_VERIFIER_WEB_SERVICE_NOT_CALLED;
				resp.addParameter("crlWebserviceStatus", responseCodeWS);
				return resp;
			} else {
				// The web-service request needs both the serial number and the CDP point; if
				// either is null, the code is 005.
				if(dsCertificate.getSerialNumber() != null && dsCertificate.getCdpPoint() != null) {
					System.out.println("Going to call web service");
					System.out.println("Primary CRL WebService URL " + primaryCrlURL);
					System.out.println("Secondary CRL WebService URL " + secondaryCrlURL);
					
					 // The client tries the primary URL, then the secondary. It returns the
					 // service's response body as the code, or 004 when both calls fail. Element 0
					 // of requestURL is the base URL that doPost recorded on this thread.
					 responseCodeWS = client.isRevoked(dsCertificate.getSerialNumber(), dsCertificate.getCdpPoint(), primaryCrlURL, secondaryCrlURL, requestURL.get()[0]);
				} 
				else {
					responseCodeWS = CertRevokedConstants.CDP_POINT_DOES_NOT_EXIT;
				}
			}
		} catch (Exception ex) {
			// Any exception in this block, such as a missing certificate, gives code 004.
			responseCodeWS = CertRevokedConstants.CRL_VERIFIER_WEB_SERVICE_NOT_CALLED;
			resp.addParameter("crlWebserviceStatus", responseCodeWS);
			return resp;
		}
		resp.addParameter("crlWebserviceStatus", responseCodeWS);
		return resp;
	}

}
