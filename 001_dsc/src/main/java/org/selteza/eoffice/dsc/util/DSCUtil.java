/*
 * Opens a certificate store into a static field, lists and looks up its key entries, and produces
 * detached CMS signatures over text or PDFs. initKeyStore must succeed before getAllCertificates
 * or findBySerialNumber, because keyAliases throws while the field is null; destroyKeyStore puts
 * it back to null. signText and signFile both go through the private sign, which needs the
 * certificate's private key. Certificates from findBySerialNumber carry that key, while those from
 * getAllCertificates do not. The store field is shared by every caller in the JVM.
 */
package org.selteza.eoffice.dsc.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.selteza.eoffice.dsc.DSCException;
import org.selteza.eoffice.dsc.DSCertificate;
import org.selteza.eoffice.dsc.SignedContent;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.StreamUtil;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

/** The user's certificate store and the signing of text and PDF with a DSC
 */
public class DSCUtil {

	/**
	 * Holds 62 characters, so each seed character comes from nextInt(62) and is equally likely.
	 */
	private static final String SEED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/** Bytes reserved in a PDF for its PKCS#7 signature */
	private static final int SIGNATURE_SPACE = 8192;

	/**
	 * Assigned only after a load succeeds, so a failed initKeyStore leaves the store opened
	 * earlier in place.
	 */
	private static KeyStore keyStore;

	/** @return n random letters and digits */
	public static String getRandomSeed(int n) {
		SecureRandom random = new SecureRandom();
		StringBuilder seed = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			seed.append(SEED_CHARS.charAt(random.nextInt(SEED_CHARS.length())));
		}
		return seed.toString();
	}

	/** Opens the user's certificate store: type from system property dsc.keystore.type (default
	 * Windows-MY); a file store such as PKCS12 from dsc.keystore with password dsc.keystore.password.
	 */
	public static void initKeyStore() throws DSCException {
		String type = System.getProperty("dsc.keystore.type", "Windows-MY");
		String file = System.getProperty("dsc.keystore");
		try {
			KeyStore store = KeyStore.getInstance(type);
			if (file == null) {
				// Stores backed by the operating system, such as Windows-MY, load from no stream;
				// the password is null here too.
				store.load(null, null);
			} else {
				InputStream in = new FileInputStream(file);
				try {
					store.load(in, password());
				} finally {
					in.close();
				}
			}
			// Each successful call replaces the store, so a later call that reads other properties
			// switches every caller to the new store.
			keyStore = store;
		} catch (Exception e) {
			throw new DSCException("The certificate store " + type + " could not be opened: " + e.getMessage(), e);
		}
	}

	public static void destroyKeyStore() {
		keyStore = null;
	}

	/** @return a DSCertificate, without its private key, for each key entry of the store */
	public static List<DSCertificate> getAllCertificates() throws DSCException {
		List<DSCertificate> certificates = new ArrayList<DSCertificate>();
		// Only key entries are listed, because keyAliases skips entries that hold just a trusted
		// certificate.
		for (String alias : keyAliases()) {
			certificates.add(new DSCertificate(chain(alias), null));
		}
		return certificates;
	}

	/** @return the certificate with that serial number, with its private key and chain, or null */
	public static DSCertificate findBySerialNumber(BigInteger serialNumber) throws DSCException {
		try {
			for (String alias : keyAliases()) {
				X509Certificate[] chain = chain(alias);
				// Only the first certificate of each chain is compared, and the first alias in
				// enumeration order whose serial matches wins.
				if (chain[0].getSerialNumber().equals(serialNumber)) {
					// The key is read with the same dsc.keystore.password used to load the store,
					// or null when that property is unset.
					return new DSCertificate(chain, (PrivateKey) keyStore.getKey(alias, password()));
				}
			}
			return null;
		} catch (DSCException e) {
			// Rethrown as is, so the messages from keyAliases and chain are not wrapped a second
			// time.
			throw e;
		} catch (Exception e) {
			throw new DSCException("The private key could not be read: " + e.getMessage(), e);
		}
	}

	/** @return a row per item: its 1-based number when withIndex, then each named bean property as text */
	public static String[][] listToStringArray(List<?> list, String[] properties, boolean withIndex) throws DSCException {
		String[][] rows = new String[list.size()][];
		for (int i = 0; i < rows.length; i++) {
			Object item = list.get(i);
			List<String> row = new ArrayList<String>();
			if (withIndex) {
				row.add(String.valueOf(i + 1));
			}
			for (String property : properties) {
				// Builds the bean getter name, for example "issuedTo" becomes "getIssuedTo"; the
				// getter must be public and take no arguments.
				String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
				try {
					// String.valueOf turns a null property value into the text "null" instead of
					// failing.
					row.add(String.valueOf(item.getClass().getMethod(getter).invoke(item)));
				} catch (Exception e) {
					throw new DSCException("Property " + property + " could not be read: " + e, e);
				}
			}
			rows[i] = row.toArray(new String[row.size()]);
		}
		return rows;
	}

	/** @return whether a sample signed with the private key verifies with the public key */
	public static boolean isValidForSigning(String sigAlgName, PrivateKey privateKey, PublicKey publicKey) {
		try {
			// Signs 32 random characters and verifies them, which proves the key pair matches and
			// the algorithm works with this provider.
			byte[] sample = getRandomSeed(32).getBytes(StandardCharsets.UTF_8);
			Signature signature = Signature.getInstance(sigAlgName);
			signature.initSign(privateKey);
			signature.update(sample);
			byte[] signed = signature.sign();
			signature.initVerify(publicKey);
			signature.update(sample);
			return signature.verify(signed);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isCerificateValid(DSCertificate cert, Date date) {
		return cert.isValid(date);
	}

	/** @return the text with a detached PKCS#7 signature of its UTF-8 bytes, Base64 when encodeB64 */
	public static SignedContent signText(String text, DSCertificate cert, boolean encodeB64) throws DSCException {
		// Signs the UTF-8 bytes, the same encoding DSCManagerImpl.verify uses, so a text with
		// non-ASCII characters verifies on both sides.
		byte[] signature = sign(text.getBytes(StandardCharsets.UTF_8), cert);
		return new SignedContent(text, encodeB64 ? Base64Utils.encode(signature) : signature, encodeB64);
	}

	/** Signs the PDF with an adbe.pkcs7.detached signature, visible when visibility: in the rectangle
	 * "llx,lly,urx,ury" of coordinates on pageNumber when both are given, else at the foot of the last page.
	 */
	public static SignedContent signFile(byte[] pdf, DSCertificate cert, String reason, boolean visibility, int pageNumber,
			String coordinates, Date serverDate) throws DSCException {
		try {
			PdfReader reader = new PdfReader(pdf);
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// The arguments '\0', null and true keep the PDF version, build the result in memory
			// and append an incremental update, so earlier signatures in the file stay valid.
			PdfStamper stamper = PdfStamper.createSignature(reader, signed, '\0', null, true);
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			Calendar signDate = Calendar.getInstance();
			// When no server date is given, the date shown and stored in the signature falls back
			// to this machine's clock.
			signDate.setTime(serverDate == null ? new Date() : serverDate);
			appearance.setSignDate(signDate);
			appearance.setReason(reason);
			appearance.setLayer2Text("Digitally signed by " + cert.getIssuedTo() + "\nDate: "
					+ new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(signDate.getTime()) + "\nReason: " + reason);
			appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			// Custom placement needs both coordinates and a page above zero. For example,
			// "300,50,550,120" gives llx 300, lly 50, urx 550, ury 120. Fewer than four parts, or
			// a part that is not a number, throws, and the catch below reports it as a
			// DSCException.
			if (visibility && coordinates != null && pageNumber > 0) {
				String[] c = coordinates.split(",");
				appearance.setVisibleSignature(new Rectangle(Float.parseFloat(c[0].trim()), Float.parseFloat(c[1].trim()),
						Float.parseFloat(c[2].trim()), Float.parseFloat(c[3].trim())), pageNumber, null);
			} else if (visibility) {
				appearance.setVisibleSignature(new Rectangle(10, 145, 182, 10), reader.getNumberOfPages(), null);
			}
			// The subfilter adbe.pkcs7.detached matches the detached CMS that sign produces.
			PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dictionary.setReason(reason);
			dictionary.setDate(new PdfDate(signDate));
			appearance.setCryptoDictionary(dictionary);
			HashMap<PdfName, Integer> reserved = new HashMap<PdfName, Integer>();
			// Hex writing takes two characters per byte plus the two angle brackets: 8192 * 2 + 2
			// = 16386.
			reserved.put(PdfName.CONTENTS, SIGNATURE_SPACE * 2 + 2);
			appearance.preClose(reserved);

			// The range stream is the document minus the Contents placeholder, the same bytes
			// DSCManagerImpl.verify puts back together from ByteRange.
			byte[] rangeBytes = StreamUtil.inputStreamToArray(appearance.getRangeStream());
			PdfDictionary contents = new PdfDictionary();
			// copyOf pads the CMS with zeros to exactly SIGNATURE_SPACE bytes so that it fills the
			// reserved hole; the signature has to fit in that space.
			contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(sign(rangeBytes, cert), SIGNATURE_SPACE)).setHexWriting(true));
			appearance.close(contents);
			return new SignedContent(signed.toByteArray());
		} catch (DSCException e) {
			// A DSCException thrown by sign passes through unchanged instead of being wrapped as a
			// PDF failure.
			throw e;
		} catch (Exception e) {
			throw new DSCException("The PDF could not be signed: " + e.getMessage(), e);
		}
	}

	/** @return a detached PKCS#7 (CMS) signature of the data, SHA-256, with the signer's certificate */
	private static byte[] sign(byte[] data, DSCertificate cert) throws DSCException {
		try {
			// A certificate without a private key, such as one from getAllCertificates, fails here
			// and is reported as "Signing failed".
			String keyAlgorithm = cert.getPrivateKey().getAlgorithm();
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The algorithm name is built from the key. For example, "RSA" gives SHA256withRSA,
			// "EC" is rewritten to give SHA256withECDSA, and any other algorithm name is appended
			// as it is.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm))
							.build(cert.getPrivateKey()), cert.getCertificate()));
			// Only the signer's own certificate is embedded, not the rest of its chain.
			generator.addCertificates(new JcaCertStore(Arrays.asList(cert.getCertificate())));
			// The false argument keeps the data out of the CMS, which makes the signature
			// detached.
			return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
		} catch (Exception e) {
			throw new DSCException("Signing failed: " + e.getMessage(), e);
		}
	}

	private static List<String> keyAliases() throws DSCException {
		if (keyStore == null) {
			throw new DSCException("The certificate store is not open.");
		}
		try {
			List<String> aliases = new ArrayList<String>();
			for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					aliases.add(alias);
				}
			}
			return aliases;
		} catch (Exception e) {
			throw new DSCException("The certificate store could not be read: " + e.getMessage(), e);
		}
	}

	private static X509Certificate[] chain(String alias) throws DSCException {
		try {
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// Copying into an X509Certificate array fails for a chain that holds other certificate
			// types, and for an alias with no chain; both are wrapped below.
			return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
		} catch (Exception e) {
			throw new DSCException("The certificate chain could not be read: " + e.getMessage(), e);
		}
	}

	private static char[] password() {
		String password = System.getProperty("dsc.keystore.password");
		return password == null ? null : password.toCharArray();
	}
}
