package org.selteza.eoffice.esign.model;

import java.io.Serializable;

/**
 * POJO class for the signature of one document in the Esign Api response
 */

public class DocSignatureResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String error;
	private String sigHashAlgo;
	/**
	 * Base64 PKCS#7 signature of the document's hash, as the ESP returned it.
	 */
	private String pkcs7Resp;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * @return the sigHashAlgo
	 */
	public String getSigHashAlgo() {
		return sigHashAlgo;
	}

	/**
	 * @param sigHashAlgo
	 *            the sigHashAlgo to set
	 */
	public void setSigHashAlgo(String sigHashAlgo) {
		this.sigHashAlgo = sigHashAlgo;
	}

	/**
	 * @return the pkcs7Resp
	 */
	public String getPkcs7Resp() {
		return pkcs7Resp;
	}

	/**
	 * @param pkcs7Resp
	 *            the pkcs7Resp to set
	 */
	public void setPkcs7Resp(String pkcs7Resp) {
		this.pkcs7Resp = pkcs7Resp;
	}
}
