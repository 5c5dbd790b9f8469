package org.selteza.eoffice.esign.model;

import java.io.Serializable;

import org.selteza.eoffice.esign.esign_enum.AuthMode;

/**
 * POJO class for Request of Esign Api
 */

public class EsignRequest implements Serializable {
	/**
	 * Fixed at 1L, so serialized forms stay readable across rebuilds while the fields stay
	 * compatible. Change it when fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private String aspId;
	private String[] fileCoordinate;
	private String[] pageNo;
	private String reason;
	private String[] userName;
	/**
	 * Held as a String, so leading zeros are kept.
	 */
	private String aadhaar;
	/**
	 * Sample compares this case-insensitively with "file" and "text" to decide which fields to
	 * fill.
	 */
	private String contentType;
	/**
	 * Sample fills inputFilesPath, outputFilesPath and docInfo when contentType is "file", and
	 * contentsToSign plus docInfo when it is "text". Fields not set stay null.
	 */
	private String[] inputFilesPath;
	private String[] outputFilesPath;
	private String[] contentsToSign;
	private AuthMode authMode;
	private String[] docInfo;
	/**
	 * Sample sets "Y".
	 */
	private String signerConsent;
	private String responseUrl;
	private String esignVersion;
	/**
	 * Sample gives each request a fresh random UUID.
	 */
	private String txn;

	/**
	 * 
	 * @return the docInfo
	 */
	public String[] getDocInfo() {
		return docInfo;
	}

	/**
	 * @param docInfo
	 *            the docInfo to set
	 */
	public void setDocInfo(String[] docInfo) {
		// Arrays are stored and returned by reference, not copied, so later changes to the
		// caller's array show up here.
		this.docInfo = docInfo;
	}

	/**
	 * @return the aspId
	 */
	public String getAspId() {
		return aspId;
	}

	/**
	 * @param aspId
	 *            the aspId to set
	 */
	public void setAspId(String aspId) {
		this.aspId = aspId;
	}

	/**
	 * @return the fileCoordinate
	 */
	public String[] getFileCoordinate() {
		return fileCoordinate;
	}

	/**
	 * @param fileCoordinate
	 *            the fileCoordinate to set
	 */
	public void setFileCoordinate(String[] fileCoordinate) {
		this.fileCoordinate = fileCoordinate;
	}

	/**
	 * @return the pageNo
	 */
	public String[] getPageNo() {
		return pageNo;
	}

	/**
	 * @param pageNo
	 *            the pageNo to set
	 */
	public void setPageNo(String[] pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * @param reason
	 *            the reason to set
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * @return the userName
	 */
	public String[] getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String[] userName) {
		this.userName = userName;
	}

	/**
	 * @return the aadhaar
	 */
	public String getAadhaar() {
		return aadhaar;
	}

	/**
	 * @param aadhaar
	 *            the aadhaar to set
	 */
	public void setAadhaar(String aadhaar) {
		this.aadhaar = aadhaar;
	}

	/**
	 * @return the contentType
	 * 'text' value for text signing
	 * 'file' value for pdf signing
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the inputFilesPath
	 */
	public String[] getInputFilesPath() {
		return inputFilesPath;
	}

	/**
	 * @param inputFilesPath
	 *            the inputFilesPath to set
	 */
	public void setInputFilesPath(String[] inputFilesPath) {
		this.inputFilesPath = inputFilesPath;
	}

	/**
	 * @return the outputFilesPath
	 */
	public String[] getOutputFilesPath() {
		return outputFilesPath;
	}

	/**
	 * @param outputFilesPath
	 *            the outputFilesPath to set
	 */
	public void setOutputFilesPath(String[] outputFilesPath) {
		this.outputFilesPath = outputFilesPath;
	}

	/**
	 * @return the contentsToSign
	 */
	public String[] getContentsToSign() {
		return contentsToSign;
	}

	/**
	 * @param contentsToSign
	 *            the contentsToSign to set
	 */
	public void setContentsToSign(String[] contentsToSign) {
		this.contentsToSign = contentsToSign;
	}

	/**
	 * @return the authMode
	 */
	public AuthMode getAuthMode() {
		return authMode;
	}

	/**
	 * @param authMode
	 *            the authMode to set
	 */
	public void setAuthMode(AuthMode authMode) {
		this.authMode = authMode;
	}

	/**
	 * @return the signerConsent
	 * 
	 *         It specifies the signer's consent to sign a given content.
	 */
	public String getSignerConsent() {
		return signerConsent;
	}

	/**
	 * @param signerConsent
	 *            the signerConsent to set
	 */
	public void setSignerConsent(String signerConsent) {
		this.signerConsent = signerConsent;
	}

	/**
	 * @return the responseUrl
	 */
	public String getResponseUrl() {
		return responseUrl;
	}

	/**
	 * @param responseUrl
	 *            the responseUrl to set
	 */
	public void setResponseUrl(String responseUrl) {
		this.responseUrl = responseUrl;
	}

	/**
	 * @return the esignVersion
	 */
	public String getEsignVersion() {
		return esignVersion;
	}

	/**
	 * @param esignVersion
	 *            the esignVersion to set
	 */
	public void setEsignVersion(String esignVersion) {
		this.esignVersion = esignVersion;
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

}
