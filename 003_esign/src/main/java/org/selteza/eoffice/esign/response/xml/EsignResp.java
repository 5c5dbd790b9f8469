package org.selteza.eoffice.esign.response.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * JAXB class of EsignResp Element
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "userX509Certificate", "signatures", "signature" })
@XmlRootElement(name = "EsignResp")
public class EsignResp implements Serializable {
	// Binds the EsignResp root element. FIELD access makes JAXB read and write the fields
	// directly, so getter and setter bodies play no part in marshalling or unmarshalling.
	// propOrder lists Java field names, not XML names, and fixes child order as
	// UserX509Certificate, Signatures, Signature. Renaming a field means updating propOrder, or
	// JAXB context creation fails. Attributes are never listed in propOrder.
	private static final long serialVersionUID = 1L;
	// required=true only shapes a generated schema. Plain unmarshalling does not enforce it, so a
	// missing element leaves the field null. The certificate text is kept as given, with no
	// decoding here.
	@XmlElement(name = "UserX509Certificate", required = true)
	protected String userX509Certificate;
	// Null when the element is absent, not an empty Signatures object.
	@XmlElement(name = "Signatures", required = true)
	protected EsignResp.Signatures signatures;
	@XmlElement(name = "Signature", required = true)
	protected EsignResp.Signature signature;
	// errCode, errMsg and resCode are null when their attributes are absent.
	@XmlAttribute(name = "errCode")
	protected String errCode;
	@XmlAttribute(name = "errMsg")
	protected String errMsg;
	@XmlAttribute(name = "resCode")
	protected String resCode;
	// Boxed, so a missing status attribute reads as null, distinct from 0. Unboxing a null here
	// throws NullPointerException.
	@XmlAttribute(name = "status")
	protected Integer status;
	// Read and written in xs:dateTime lexical form, keeping any time zone offset that was given.
	@XmlAttribute(name = "ts")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar ts;
	@XmlAttribute(name = "txn")
	protected String txn;

	/**
	 * Gets the value of the userX509Certificate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUserX509Certificate() {
		return userX509Certificate;
	}

	/**
	 * Sets the value of the userX509Certificate property.
	 * 
	 * @param value:
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUserX509Certificate(String value) {
		this.userX509Certificate = value;
	}

	/**
	 * Gets the value of the signatures property.
	 * 
	 * @return possible object is {@link EsignResp.Signatures }
	 * 
	 */
	public EsignResp.Signatures getSignatures() {
		return signatures;
	}

	/**
	 * Sets the value of the signatures property.
	 * 
	 * @param value:
	 *            allowed object is {@link EsignResp.Signatures }
	 * 
	 */
	public void setSignatures(EsignResp.Signatures value) {
		this.signatures = value;
	}

	/**
	 * Gets the value of the signature property.
	 * 
	 * @return possible object is {@link EsignResp.Signature }
	 * 
	 */
	public EsignResp.Signature getSignature() {
		return signature;
	}

	/**
	 * Sets the value of the signature property.
	 * 
	 * @param value:
	 *            allowed object is {@link EsignResp.Signature }
	 * 
	 */
	public void setSignature(EsignResp.Signature value) {
		this.signature = value;
	}

	/**
	 * Gets the value of the errCode property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getErrCode() {
		return errCode;
	}

	/**
	 * Sets the value of the errCode property.
	 * 
	 * @param value:
	 *            allowed object is {@link String }
	 * 
	 */
	public void setErrCode(String value) {
		this.errCode = value;
	}

	/**
	 * Gets the value of the errMsg property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getErrMsg() {
		return errMsg;
	}

	/**
	 * Sets the value of the errMsg property.
	 * 
	 * @param value:
	 *            allowed object is {@link String }
	 * 
	 */
	public void setErrMsg(String value) {
		this.errMsg = value;
	}

	/**
	 * Gets the value of the resCode property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getResCode() {
		return resCode;
	}

	/**
	 * Sets the value of the resCode property.
	 * 
	 * @param value:
	 *            allowed object is {@link String }
	 * 
	 */
	public void setResCode(String value) {
		this.resCode = value;
	}

	/**
	 * Gets the value of the status property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getStatus() {
		return status;
	}

	/**
	 * Sets the value of the status property.
	 * 
	 * @param value:
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setStatus(Integer value) {
		this.status = value;
	}

	/**
	 * Gets the value of the ts property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getTs() {
		return ts;
	}

	/**
	 * Sets the value of the ts property.
	 * 
	 * @param value:
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setTs(XMLGregorianCalendar value) {
		this.ts = value;
	}

	/**
	 * Gets the value of the txn property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTxn() {
		return txn;
	}

	/**
	 * Sets the value of the txn property.
	 * 
	 * @param value:
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTxn(String value) {
		this.txn = value;
	}

	/**
	 * Inner class representing Signature
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "signedInfo", "signatureValue", "keyInfo" })
	public static class Signature {

		// Nested types are anonymous (name ""), so they exist only as the content of their parent
		// element. propOrder writes SignedInfo, then SignatureValue, then KeyInfo.
		@XmlElement(name = "SignedInfo", required = true)
		protected EsignResp.Signature.SignedInfo signedInfo;
		// Held as the element's text, undecoded.
		@XmlElement(name = "SignatureValue", required = true)
		protected String signatureValue;
		@XmlElement(name = "KeyInfo", required = true)
		protected EsignResp.Signature.KeyInfo keyInfo;

		/**
		 * Gets the value of the signedInfo property.
		 * 
		 * @return possible object is {@link EsignResp.Signature.SignedInfo }
		 * 
		 */
		public EsignResp.Signature.SignedInfo getSignedInfo() {
			return signedInfo;
		}

		/**
		 * Sets the value of the signedInfo property.
		 * 
		 * @param value:
		 *            allowed object is {@link EsignResp.Signature.SignedInfo }
		 * 
		 */
		public void setSignedInfo(EsignResp.Signature.SignedInfo value) {
			this.signedInfo = value;
		}

		/**
		 * Gets the value of the signatureValue property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getSignatureValue() {
			return signatureValue;
		}

		/**
		 * Sets the value of the signatureValue property.
		 * 
		 * @param value:
		 *            allowed object is {@link String }
		 * 
		 */
		public void setSignatureValue(String value) {
			this.signatureValue = value;
		}

		/**
		 * Gets the value of the keyInfo property.
		 * 
		 * @return possible object is {@link EsignResp.Signature.KeyInfo }
		 * 
		 */
		public EsignResp.Signature.KeyInfo getKeyInfo() {
			return keyInfo;
		}

		/**
		 * Sets the value of the keyInfo property.
		 * 
		 * @param value:
		 *            allowed object is {@link EsignResp.Signature.KeyInfo }
		 * 
		 */
		public void setKeyInfo(EsignResp.Signature.KeyInfo value) {
			this.keyInfo = value;
		}

		/**
		 * Inner class representing KeyInfo
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "x509Data" })
		public static class KeyInfo {

			// Holds one X509Data. Its child order is set by X509Data's own propOrder.
			@XmlElement(name = "X509Data", required = true)
			protected EsignResp.Signature.KeyInfo.X509Data x509Data;

			/**
			 * Gets the value of the x509Data property.
			 * 
			 * @return possible object is {@link EsignResp.Signature.KeyInfo.X509Data }
			 * 
			 */
			public EsignResp.Signature.KeyInfo.X509Data getX509Data() {
				return x509Data;
			}

			/**
			 * Sets the value of the x509Data property.
			 * 
			 * @param value:
			 *            allowed object is {@link EsignResp.Signature.KeyInfo.X509Data }
			 * 
			 */
			public void setX509Data(EsignResp.Signature.KeyInfo.X509Data value) {
				this.x509Data = value;
			}

			/**
			 * Inner class representing X509Data
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "x509SubjectName", "x509Certificate" })
			public static class X509Data {

				// The subject name is written before the certificate, as propOrder requires. Both
				// are kept as plain text, undecoded.
				@XmlElement(name = "X509SubjectName", required = true)
				protected String x509SubjectName;
				@XmlElement(name = "X509Certificate", required = true)
				protected String x509Certificate;

				/**
				 * Gets the value of the x509SubjectName property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getX509SubjectName() {
					return x509SubjectName;
				}

				/**
				 * Sets the value of the x509SubjectName property.
				 * 
				 * @param value:
				 *            allowed object is {@link String }
				 * 
				 */
				public void setX509SubjectName(String value) {
					this.x509SubjectName = value;
				}

				/**
				 * Gets the value of the x509Certificate property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getX509Certificate() {
					return x509Certificate;
				}

				/**
				 * Sets the value of the x509Certificate property.
				 * 
				 * @param value:
				 *            allowed object is {@link String }
				 * 
				 */
				public void setX509Certificate(String value) {
					this.x509Certificate = value;
				}

			}

		}

		/**
		 * Inner class representing SignedInfo
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "canonicalizationMethod", "signatureMethod", "reference" })
		public static class SignedInfo {

			// Written in the order CanonicalizationMethod, SignatureMethod, Reference. Only one
			// Reference is held.
			@XmlElement(name = "CanonicalizationMethod", required = true)
			protected EsignResp.Signature.SignedInfo.CanonicalizationMethod canonicalizationMethod;
			@XmlElement(name = "SignatureMethod", required = true)
			protected EsignResp.Signature.SignedInfo.SignatureMethod signatureMethod;
			@XmlElement(name = "Reference", required = true)
			protected EsignResp.Signature.SignedInfo.Reference reference;

			/**
			 * Gets the value of the canonicalizationMethod property.
			 * 
			 * @return possible object is
			 *         {@link EsignResp.Signature.SignedInfo.CanonicalizationMethod }
			 * 
			 */
			public EsignResp.Signature.SignedInfo.CanonicalizationMethod getCanonicalizationMethod() {
				return canonicalizationMethod;
			}

			/**
			 * Sets the value of the canonicalizationMethod property.
			 * 
			 * @param value:
			 *            allowed object is
			 *            {@link EsignResp.Signature.SignedInfo.CanonicalizationMethod }
			 * 
			 */
			public void setCanonicalizationMethod(EsignResp.Signature.SignedInfo.CanonicalizationMethod value) {
				this.canonicalizationMethod = value;
			}

			/**
			 * Gets the value of the signatureMethod property.
			 * 
			 * @return possible object is {@link EsignResp.Signature.SignedInfo.SignatureMethod }
			 * 
			 */
			public EsignResp.Signature.SignedInfo.SignatureMethod getSignatureMethod() {
				return signatureMethod;
			}

			/**
			 * Sets the value of the signatureMethod property.
			 * 
			 * @param value:
			 *            allowed object is {@link EsignResp.Signature.SignedInfo.SignatureMethod }
			 * 
			 */
			public void setSignatureMethod(EsignResp.Signature.SignedInfo.SignatureMethod value) {
				this.signatureMethod = value;
			}

			/**
			 * Gets the value of the reference property.
			 * 
			 * @return possible object is {@link EsignResp.Signature.SignedInfo.Reference }
			 * 
			 */
			public EsignResp.Signature.SignedInfo.Reference getReference() {
				return reference;
			}

			/**
			 * Sets the value of the reference property.
			 * 
			 * @param value:
			 *            allowed object is {@link EsignResp.Signature.SignedInfo.Reference }
			 * 
			 */
			public void setReference(EsignResp.Signature.SignedInfo.Reference value) {
				this.reference = value;
			}

			/**
			 * Inner class representing CanonicalizationMethod
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class CanonicalizationMethod {

				/**
				 * Algorithm is read from an attribute, not from element text, and is null when
				 * absent.
				 */
				@XmlAttribute(name = "Algorithm")
				protected String algorithm;

				/**
				 * Gets the value of the algorithm property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getAlgorithm() {
					return algorithm;
				}

				/**
				 * Sets the value of the algorithm property.
				 * 
				 * @param value:
				 *            allowed object is {@link String }
				 * 
				 */
				public void setAlgorithm(String value) {
					this.algorithm = value;
				}

			}

			/**
			 * Inner class representing Reference
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "transforms", "digestMethod", "digestValue" })
			public static class Reference {

				// Written in the order Transforms, DigestMethod, DigestValue. URI is an attribute,
				// so it stays out of propOrder.
				@XmlElement(name = "Transforms", required = true)
				protected EsignResp.Signature.SignedInfo.Reference.Transforms transforms;
				@XmlElement(name = "DigestMethod", required = true)
				protected EsignResp.Signature.SignedInfo.Reference.DigestMethod digestMethod;
				// The digest text is kept as given, undecoded.
				@XmlElement(name = "DigestValue", required = true)
				protected String digestValue;
				// The attribute name is upper-case "URI". XML names are case-sensitive, so an
				// attribute spelled "uri" would not bind.
				@XmlAttribute(name = "URI")
				protected String uri;

				/**
				 * Gets the value of the transforms property.
				 * 
				 * @return possible object is {@link EsignResp.Signature.SignedInfo.Reference.Transforms }
				 * 
				 */
				public EsignResp.Signature.SignedInfo.Reference.Transforms getTransforms() {
					return transforms;
				}

				/**
				 * Sets the value of the transforms property.
				 * 
				 * @param value:
				 *            allowed object is {@link EsignResp.Signature.SignedInfo.Reference.Transforms }
				 * 
				 */
				public void setTransforms(EsignResp.Signature.SignedInfo.Reference.Transforms value) {
					this.transforms = value;
				}

				/**
				 * Gets the value of the digestMethod property.
				 * 
				 * @return possible object is {@link EsignResp.Signature.SignedInfo.Reference.DigestMethod }
				 * 
				 */
				public EsignResp.Signature.SignedInfo.Reference.DigestMethod getDigestMethod() {
					return digestMethod;
				}

				/**
				 * Sets the value of the digestMethod property.
				 * 
				 * @param value:
				 *            allowed object is {@link EsignResp.Signature.SignedInfo.Reference.DigestMethod }
				 * 
				 */
				public void setDigestMethod(EsignResp.Signature.SignedInfo.Reference.DigestMethod value) {
					this.digestMethod = value;
				}

				/**
				 * Gets the value of the digestValue property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getDigestValue() {
					return digestValue;
				}

				/**
				 * Sets the value of the digestValue property.
				 * 
				 * @param value:
				 *            allowed object is {@link String }
				 * 
				 */
				public void setDigestValue(String value) {
					this.digestValue = value;
				}

				/**
				 * Gets the value of the uri property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getURI() {
					return uri;
				}

				/**
				 * Sets the value of the uri property.
				 * 
				 * @param value:
				 *            allowed object is {@link String }
				 * 
				 */
				public void setURI(String value) {
					this.uri = value;
				}

				/**
				 * Inner class representing DigestMethod
				 */
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "")
				public static class DigestMethod {

					@XmlAttribute(name = "Algorithm")
					protected String algorithm;

					/**
					 * Gets the value of the algorithm property.
					 * 
					 * @return possible object is {@link String }
					 * 
					 */
					public String getAlgorithm() {
						return algorithm;
					}

					/**
					 * Sets the value of the algorithm property.
					 * 
					 * @param value:
					 *            allowed object is {@link String }
					 * 
					 */
					public void setAlgorithm(String value) {
						this.algorithm = value;
					}

				}

				/**
				 * Inner class representing Transforms
				 */
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "transform" })
				public static class Transforms {

					// Holds a single Transform, not a list.
					@XmlElement(name = "Transform", required = true)
					protected EsignResp.Signature.SignedInfo.Reference.Transforms.Transform transform;

					/**
					 * Gets the value of the transform property.
					 * 
					 * @return possible object is {@link EsignResp.Signature.SignedInfo.Reference.Transforms.Transform }
					 * 
					 */
					public EsignResp.Signature.SignedInfo.Reference.Transforms.Transform getTransform() {
						return transform;
					}

					/**
					 * Sets the value of the transform property.
					 * 
					 * @param value:
					 *            allowed object is {@link EsignResp.Signature.SignedInfo.Reference.Transforms.Transform }
					 * 
					 */
					public void setTransform(EsignResp.Signature.SignedInfo.Reference.Transforms.Transform value) {
						this.transform = value;
					}

					/**
					 * Inner class representing Transform
					 */
					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "")
					public static class Transform {

						@XmlAttribute(name = "Algorithm")
						protected String algorithm;

						/**
						 * Gets the value of the algorithm property.
						 * 
						 * @return possible object is {@link String }
						 * 
						 */
						public String getAlgorithm() {
							return algorithm;
						}

						/**
						 * Sets the value of the algorithm property.
						 * 
						 * @param value:
						 *            allowed object is {@link String }
						 * 
						 */
						public void setAlgorithm(String value) {
							this.algorithm = value;
						}

					}

				}

			}

			/**
			 * Inner class representing SignatureMethod
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class SignatureMethod {

				@XmlAttribute(name = "Algorithm")
				protected String algorithm;

				/**
				 * Gets the value of the algorithm property.
				 * 
				 * @return possible object is {@link String }
				 * 
				 */
				public String getAlgorithm() {
					return algorithm;
				}

				/**
				 * Sets the value of the algorithm property.
				 * 
				 * @param value:
				 *            allowed object is {@link String }
				 * 
				 */
				public void setAlgorithm(String value) {
					this.algorithm = value;
				}

			}

		}

	}

	/**
	 * Inner class representing Signatures
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "docSignature" })
	public static class Signatures {

		// Each DocSignature element under Signatures becomes one entry, in document order.
		@XmlElement(name = "DocSignature", required = true)
		protected List<EsignResp.Signatures.DocSignature> docSignature;

		/**
		 * Gets the value of the docSignature property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a snapshot.
		 * Therefore any modification you make to the returned list will be present
		 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
		 * for the docSignature property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getDocSignature().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link EsignResp.Signatures.DocSignature }
		 * 
		 * 
		 */
		public List<EsignResp.Signatures.DocSignature> getDocSignature() {
			// The list is created on first call, so this never returns null. Calling it on a
			// parsed object that had no DocSignature leaves an empty list behind.
			if (docSignature == null) {
				docSignature = new ArrayList<EsignResp.Signatures.DocSignature>();
			}
			return this.docSignature;
		}

		/**
		 * Inner class representing DocSignature
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class DocSignature {

			/**
			 * error, id and sigHashAlgorithm are attributes, each null when absent.
			 */
			@XmlAttribute(name = "error")
			protected String error;
			@XmlAttribute(name = "id")
			protected String id;
			@XmlAttribute(name = "sigHashAlgorithm")
			protected String sigHashAlgorithm;
			@XmlValue
			protected String value;

			/**
			 * Gets the value of the error property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getError() {
				return error;
			}

			/**
			 * Sets the value of the error property.
			 * 
			 * @param value:
			 *            allowed object is {@link String }
			 * 
			 */
			public void setError(String value) {
				this.error = value;
			}

			/**
			 * Gets the value of the id property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getId() {
				return id;
			}

			/**
			 * Sets the value of the id property.
			 * 
			 * @param value:
			 *            allowed object is {@link String }
			 * 
			 */
			public void setId(String value) {
				this.id = value;
			}

			/**
			 * Gets the value of the sigHashAlgorithm property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getSigHashAlgorithm() {
				return sigHashAlgorithm;
			}

			/**
			 * Sets the value of the sigHashAlgorithm property.
			 * 
			 * @param value:
			 *            allowed object is {@link String }
			 * 
			 */
			public void setSigHashAlgorithm(String value) {
				this.sigHashAlgorithm = value;
			}

			/**
			 * Gets the value of the value property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getValue() {
				return value;
			}

			/**
			 * Sets the value of the value property.
			 * 
			 * @param value:
			 *            allowed object is {@link String }
			 * 
			 */
			public void setValue(String value) {
				this.value = value;
			}

		}

	}

}
