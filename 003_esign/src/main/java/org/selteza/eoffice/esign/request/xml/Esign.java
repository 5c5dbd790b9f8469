/*
 * JAXB binding for the root Esign element of the request. Every field but one is written as an
 * attribute, and docs becomes the single child element Docs. Field access binds the fields
 * directly, and the class has setters but no getters, so it is only meant to be filled and then
 * marshalled.
 */
package org.selteza.eoffice.esign.request.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB class of the Esign root Element of the eSign request
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "docs" })
@XmlRootElement(name = "Esign")
public class Esign implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "ver")
	private String ver;
	@XmlAttribute(name = "sc")
	private String sc;
	@XmlAttribute(name = "ts")
	private String ts;
	@XmlAttribute(name = "txn")
	private String txn;
	@XmlAttribute(name = "ekycId")
	private String ekycId;
	@XmlAttribute(name = "ekycIdType")
	private String ekycIdType;
	@XmlAttribute(name = "aspId")
	private String aspId;
	// The XML attribute is spelled "AuthMode" with a capital A, unlike the other attributes, and
	// the request test reads it under exactly that name.
	@XmlAttribute(name = "AuthMode")
	private String authMode;
	@XmlAttribute(name = "responseSigType")
	private String responseSigType;
	@XmlAttribute(name = "responseUrl")
	private String responseUrl;
	// required affects only generated schemas; JAXB still leaves the element out when docs is
	// null.
	@XmlElement(name = "Docs", required = true)
	private Docs docs;

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setSc(String sc) {
		this.sc = sc;
	}

	public void setTs(String ts) {
		this.ts = ts;
	}

	public void setTxn(String txn) {
		this.txn = txn;
	}

	public void setEkycId(String ekycId) {
		this.ekycId = ekycId;
	}

	// Fills ekycIdType, which is written as the ekycIdType attribute; note that the setter is
	// spelled seteKycIdType.
	public void seteKycIdType(String ekycIdType) {
		this.ekycIdType = ekycIdType;
	}

	public void setAspId(String aspId) {
		this.aspId = aspId;
	}

	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	public void setResponseSigType(String responseSigType) {
		this.responseSigType = responseSigType;
	}

	public void setResponseUrl(String responseUrl) {
		this.responseUrl = responseUrl;
	}

	public void setDocs(Docs docs) {
		this.docs = docs;
	}
}
