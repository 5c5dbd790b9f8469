/*
 * Helpers for building the eSign request: a timestamp, JAXB marshalling and unmarshalling for a
 * given class, conversion between DOM and string, an enveloped XML-DSig signature, and loading the
 * ASP key. signXML parses the XML, signs the DOM in place and serialises it again. The string it
 * returns is what must be sent, because any later reformatting would break the digest.
 * getKeyFromKeyStore supplies the PrivateKeyEntry that signXML takes.
 */
package org.selteza.eoffice.esign.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Utility class for the eSign request: time stamp, XML binding and the ASP's XML signature
 */
public class EsignUtil {

	/**
	 * XML-DSig algorithm identifier for RSA over SHA-256, passed to newSignatureMethod.
	 */
	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	/**
	 * @return the request time stamp, now, as yyyy-MM-dd'T'HH:mm:ss
	 */
	public static String getTimeStamp() {
		// Uses the JVM's default time zone, with no zone or milliseconds in the output; a new
		// formatter is made on each call, so no SimpleDateFormat is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	public static String marshallObj(Class<?> type, Object object) throws JAXBException {
		StringWriter xml = new StringWriter();
		// A new JAXBContext is built for each call; the object must be a root element of the bound
		// type, as Esign is through @XmlRootElement.
		JAXBContext.newInstance(type).createMarshaller().marshal(object, xml);
		return xml.toString();
	}

	/**
	 * @throws IllegalArgumentException
	 *             carrying the cause when the XML can't be read as the type
	 */
	public static Object unmarshallXML(Class<?> type, String xml) {
		try {
			// A checked JAXBException becomes an unchecked IllegalArgumentException that keeps it
			// as the cause.
			return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml));
		} catch (JAXBException e) {
			throw new IllegalArgumentException("XML could not be read as " + type.getSimpleName(), e);
		}
	}

	public static Document convertStringToDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for XML-DSig, which finds and signs elements by namespace.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String convertDocumentToString(Document document) throws Exception {
		StringWriter xml = new StringWriter();
		// The default identity transformer also writes an XML declaration in front of the
		// document.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		return xml.toString();
	}

	/**
	 * Signs the XML with an enveloped XML signature (RSA-SHA256 over the whole document).
	 * 
	 * @param includeKeyInfo
	 *            whether the signer's certificate goes into KeyInfo
	 */
	public static String signXML(String xml, boolean includeKeyInfo, KeyStore.PrivateKeyEntry key) throws Exception {
		Document document = convertStringToDocument(xml);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// An empty reference URI covers the whole document; the enveloped transform leaves the
		// Signature element out of the digest, so inserting the signature does not invalidate its
		// own digest.
		Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// Inclusive canonicalisation without comments, with the signature value made using RSA
		// over SHA-256.
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(reference));
		// When includeKeyInfo is false, the signature carries no key, and a verifier must get the
		// public key some other way.
		KeyInfo keyInfo = null;
		if (includeKeyInfo) {
			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			X509Certificate cert = (X509Certificate) key.getCertificate();
			keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(cert))));
		}
		// The Signature element is added as the last child of the document element.
		factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key.getPrivateKey(), document.getDocumentElement()));
		return convertDocumentToString(document);
	}

	/**
	 * @return the ASP's signing key: the first private key entry of the PKCS#12 file named by system
	 *         property esign.keystore, with password esign.keystore.password
	 */
	public static KeyStore.PrivateKeyEntry getKeyFromKeyStore() throws Exception {
		// A missing password property means an empty password, which is then used for the store
		// and for the key entry alike.
		char[] password = System.getProperty("esign.keystore.password", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// If esign.keystore is not set, the file name is null and FileInputStream throws
		// NullPointerException.
		InputStream in = new FileInputStream(System.getProperty("esign.keystore"));
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		// Returns the first key entry in the store's alias order; entries that hold only a
		// certificate are skipped.
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
			}
		}
		// Reached when the store holds only trusted certificates, or is empty.
		throw new Exception("No private key in the ASP keystore " + System.getProperty("esign.keystore"));
	}

	/**
	 * Keeps the non-null values in their original order and keeps empty strings; for example {"a",
	 * null, "b"} becomes {"a", "b"}.
	 */
	public static String[] removeNullFromStringArray(String[] values) {
		List<String> kept = new ArrayList<String>();
		for (String value : values) {
			if (value != null) {
				kept.add(value);
			}
		}
		return kept.toArray(new String[kept.size()]);
	}
}
