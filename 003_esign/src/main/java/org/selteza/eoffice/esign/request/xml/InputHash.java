package org.selteza.eoffice.esign.request.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * JAXB class of InputHash Element: the hash of one document as its text
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputHash")
public class InputHash implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "id")
	private String id;
	@XmlAttribute(name = "hashAlgorithm")
	private String hashAlgorithm;
	@XmlAttribute(name = "docInfo")
	private String docInfo;
	@XmlValue
	private String hash;

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param hashAlgorithm
	 *            the hashAlgorithm to set
	 */
	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * @param docInfo
	 *            the docInfo to set
	 */
	public void setDocInfo(String docInfo) {
		this.docInfo = docInfo;
	}

	/**
	 * @param hash
	 *            the hash to set
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}
}
