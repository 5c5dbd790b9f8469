package org.selteza.eoffice.esign.request.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB class of Docs Element
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Docs")
public class Docs implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Each array entry is written as its own InputHash element directly inside Docs, with no
	 * wrapper element. A null array writes no InputHash elements.
	 */
	@XmlElement(name = "InputHash")
	private InputHash[] hash;

	/**
	 * @return the hash
	 */
	public InputHash[] getHash() {
		return hash;
	}

	/**
	 * @param hash
	 *            the hash to set
	 */
	public void setHash(InputHash[] hash) {
		this.hash = hash;
	}
}
