/*
 * Carries one exchange between the applet and the servlet as a serializable object: a request name
 * that picks the servlet method to run, plus a string-keyed parameter map. The servlet reads it
 * from a Base64-decoded object stream, attaches the live HTTP request and response, and writes a
 * new instance back as the reply, whose status key holds success or failure.
 */
package org.selteza.eoffice.dsc.servlet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** DSCRequestResponse Request and response object which transfer between client and Server
 * 
 */
public class DSCRequestResponse implements Serializable {
	/**
	 * Must match on both sides of the object stream, or reading a serialized instance fails with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 6660280052653633205L;
	
	/** Response default KEYS */
	public static final String STATUS = "status";
	public static final String RESPONSE = "response";
	
	/** Response Status VALUES */
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILURE = "failure";
	
	/**CRL Status ResponseCode */
	public static final String CRL_WEBSERVICE_STATUS = "crlWebserviceStatus";
	
	
	private String request;
	/**
	 * getParameters returns this map itself, so changes made through it alter this object's
	 * parameters.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private String principalName;
	/**
	 * Transient, so both are null after deserialization; the servlet sets them after reading each
	 * request.
	 */
	private transient Object webRequest;
	private transient Object webResponce;
	
	public DSCRequestResponse() {
	}
	
	public DSCRequestResponse(String request) {
		this.request = request;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Returns the first non-null value whose runtime class name equals that of type exactly, so
	 * subclasses never match. HashMap iteration order decides which value wins when two share that
	 * class, and null comes back when none match.
	 */
	public Object getParameter(Class type) {
		Object result = null;
		Iterator<Map.Entry<String, Object>> itr = getParameters().entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, Object> entry = itr.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			System.out.println("INFO: Object getParameter(Class type) : Getting parameters key/value [" + key + "/" + (value == null ? "null" : "not null") + "]");
			if(value != null) {
				if(value.getClass().getName().equals(type.getName())) {
					result = value;
					break;
				}
			}
		}
		return result;
	}

	public Set<String> getParameterNames() {
		return parameters.keySet();
	}

	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getWebRequest() {
		return webRequest;
	}

	public void setWebRequest(Object webRequest) {
		this.webRequest = webRequest;
	}

	public Object getWebResponce() {
		return webResponce;
	}

	public void setWebResponce(Object webResponce) {
		this.webResponce = webResponce;
	}
	
	public String getPrincipalName() {
		return principalName;
	}

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	/**
	 * The cast throws ClassCastException if a non-String value was stored under the status or
	 * response key.
	 */
	public String getStatus() {
		return (String)parameters.get(STATUS);
	}

	public String getResponse() {
		return (String)parameters.get(RESPONSE);
	}
	
	/**
	 * isError and isSuccess are both false when no status is set or it holds any other value.
	 */
	public boolean isError() {
		return STATUS_FAILURE.equals(parameters.get(STATUS)); 
	}

	public boolean isSuccess() {
		return STATUS_SUCCESS.equals(parameters.get(STATUS)); 
	}

	@Override
	public String toString() {
		return "DSCRequestResponse [request=" + request + ", parameters=" + parameters + ", principalName=" + principalName + "]"; 
	}
	
}
