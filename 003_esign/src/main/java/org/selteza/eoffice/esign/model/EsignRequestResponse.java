package org.selteza.eoffice.esign.model;

import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.Serializable;

/**
 * POJO class for Response when Esign request is being created
 */

public class EsignRequestResponse implements Serializable {

	/**
	 * Fixed at 1L. It needs a new value when fields change in a way that breaks serialized
	 * compatibility.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One type carries two results: request building fills requestXml, status and appearance, and
	 * response parsing fills respStatus, docSigResp and the error fields.
	 */
	private String requestXml;
	/**
	 * Sample passes these appearances back into response parsing, so the request-building result
	 * is used again when the response is handled.
	 */
	private PdfSignatureAppearance[] appearance;
	private String ErrorMessage;
	/**
	 * Boxed Boolean, null until setStatus is called. Using it as a boolean while null throws
	 * NullPointerException.
	 */
	private Boolean Status;
	private String ErrorCode;
	private String contentType;
	private String txn;
	private String resTs;
	private String reqTs;
	/**
	 * Primitive, so it reads 0 until set. Sample treats 0 as failure, so an unset status looks
	 * like a failed sign.
	 */
	private int respStatus;
	private String respCode;
	private String userCert;
	/**
	 * Null until set, and callers that iterate it need it set first.
	 */
	private DocSignatureResponse[] docSigResp;
	private String requestUrl;

	/**
	 * 
	 * @param requestXml
	 *            String representation of XML used to request ESP
	 */
	public void setRequestXml(String requestXml) {
		this.requestXml = requestXml;
	}

	/**
	 * 
	 * @return String representation of XML used to request ESP
	 */
	public String getRequestXml() {
		return requestXml;
	}

	/**
	 * 
	 * @return the error message
	 */
	public String getErrorMessage() {
		return ErrorMessage;
	}

	/**
	 * 
	 * @param ErrorMessage
	 *            the error message to set
	 */
	public void setErrorMessage(String ErrorMessage) {
		this.ErrorMessage = ErrorMessage;
	}

	/**
	 * 
	 * @return the status
	 */
	public Boolean getStatus() {
		return Status;
	}

	/**
	 * 
	 * @param Status
	 *            the status to set
	 */
	public void setStatus(Boolean Status) {
		this.Status = Status;
	}

	/**
	 * 
	 * @return the error code
	 */
	public String getErrorCode() {
		return ErrorCode;
	}

	/**
	 * 
	 * @param ErrorCode
	 *            the error code to set
	 */
	public void setErrorCode(String ErrorCode) {
		this.ErrorCode = ErrorCode;
	}

	/**
	 * 
	 * @param appearance
	 *            the appearance to set
	 */
	public void setAppearance(PdfSignatureAppearance[] appearance) {
		this.appearance = appearance;
	}

	/**
	 * 
	 * @return the appearance
	 */
	public PdfSignatureAppearance[] getAppearance() {
		return appearance;
	}

	/**
	 * 
	 * @return the contentType
	 */

	public String getContentType() {
		return contentType;
	}

	/**
	 * 
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the txn
	 */
	public String getTxn() {
		return txn;
	}

	/**
	 * @param txn
	 *            the txn to set
	 */
	public void setTxn(String txn) {
		this.txn = txn;
	}

	/**
	 * @return the resTs
	 */
	public String getResTs() {
		return resTs;
	}

	/**
	 * @param resTs
	 *            the resTs to set
	 */
	public void setResTs(String resTs) {
		this.resTs = resTs;
	}

	/**
	 * @return the reqTs
	 */
	public String getReqTs() {
		return reqTs;
	}

	/**
	 * @param reqTs
	 *            the reqTs to set
	 */
	public void setReqTs(String reqTs) {
		this.reqTs = reqTs;
	}

	/**
	 * @return the respStatus
	 */
	public int getRespStatus() {
		return respStatus;
	}

	/**
	 * @param respStatus
	 *            the respStatus to set
	 */
	public void setRespStatus(int respStatus) {
		this.respStatus = respStatus;
	}

	/**
	 * @return the respCode
	 */
	public String getRespCode() {
		return respCode;
	}

	/**
	 * @param respCode
	 *            the respCode to set
	 */
	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	/**
	 * @return the userCert
	 */
	public String getUserCert() {
		return userCert;
	}

	/**
	 * @param userCert
	 *            the userCert to set
	 */
	public void setUserCert(String userCert) {
		this.userCert = userCert;
	}

	/**
	 * @return the docSigResp
	 */
	public DocSignatureResponse[] getDocSigResp() {
		return docSigResp;
	}

	/**
	 * @param docSigResp
	 *            the docSigResp to set
	 */
	public void setDocSigResp(DocSignatureResponse[] docSigResp) {
		this.docSigResp = docSigResp;
	}

	/**
	 * @return the requestUrl
	 */
	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * @param requestUrl
	 *            the requestUrl to set
	 */
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

}
