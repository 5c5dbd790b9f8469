/*
 * Tests CreateEsignRequest and EsignResponse against material made locally: a self-signed ASP
 * certificate in a PKCS#12 store named by the esign.keystore properties, a second key and
 * certificate, and a one-paragraph PDF. The request tests parse the produced XML and check its
 * attributes, the InputHash and the ASP's XML signature. The response tests play the ESP: they
 * sign the request's own hash into a CMS SignedData, then check either the signature embedded in
 * the output PDF or the PKCS#7 over the text. keystoreAndPdf must run first, because request()
 * reads dir and the request step loads the ASP key from that store.
 */
package org.selteza.eoffice.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selteza.eoffice.esign.esign_enum.AuthMode;
import org.selteza.eoffice.esign.hash.TextSigning;
import org.selteza.eoffice.esign.model.EsignRequest;
import org.selteza.eoffice.esign.model.EsignRequestResponse;
import org.selteza.eoffice.esign.util.EsignUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

public class EsignTest {

	/**
	 * keys is the ASP's signing key and signs the ESP replies; otherKeys belong to otherCert and
	 * produce signatures that must not verify.
	 */
	private static KeyPair keys, otherKeys;
	private static X509Certificate cert, otherCert;
	private static File dir;

	/**
	 * Self-signed certificates named CN=Test ASP, valid from one minute ago until one day ahead.
	 */
	private static X509Certificate cert(long serial, KeyPair keys) throws Exception {
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setSerialNumber(BigInteger.valueOf(serial));
		certGen.setIssuerDN(new X500Principal("CN=Test ASP"));
		certGen.setSubjectDN(new X500Principal("CN=Test ASP"));
		certGen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		certGen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		certGen.setPublicKey(keys.getPublic());
		certGen.setSignatureAlgorithm("SHA256withRSA");
		return certGen.generate(keys.getPrivate());
	}

	@BeforeClass
	public static void keystoreAndPdf() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
		cert = cert(1, keys);
		otherCert = cert(2, otherKeys);
		dir = new File("target/esign-test");
		dir.mkdirs();
		// The store holds a single key entry, "asp", so it is the key that getKeyFromKeyStore
		// returns.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("asp", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		FileOutputStream out = new FileOutputStream(new File(dir, "asp.p12"));
		store.store(out, "secret".toCharArray());
		out.close();
		System.setProperty("esign.keystore", new File(dir, "asp.p12").getPath());
		System.setProperty("esign.keystore.password", "secret");
		com.itextpdf.text.Document pdf = new com.itextpdf.text.Document();
		// in.pdf is the input for every file request.
		PdfWriter.getInstance(pdf, new FileOutputStream(new File(dir, "in.pdf")));
		pdf.open();
		pdf.add(new Paragraph("Minutes of the meeting"));
		pdf.close();
	}

	/**
	 * A request that passes every check, for one document; the output path includes the content
	 * type, so file and text requests write to different files. Each rule test then breaks one
	 * field of it.
	 */
	private static EsignRequest request(String contentType) {
		EsignRequest req = new EsignRequest();
		req.setAspId("TNIC-001");
		req.setAadhaar("");
		req.setSignerConsent("Y");
		req.setContentType(contentType);
		req.setAuthMode(AuthMode.OTP);
		req.setResponseUrl("https://esign.example:8443/Dummy");
		req.setEsignVersion("2.0");
		req.setTxn("txn-1");
		req.setDocInfo(new String[] { "doc info" });
		req.setUserName(new String[] { "Sample Signer" });
		req.setInputFilesPath(new String[] { new File(dir, "in.pdf").getPath() });
		req.setOutputFilesPath(new String[] { new File(dir, contentType + "-out.pdf").getPath() });
		req.setContentsToSign(new String[] { "Test1" });
		return req;
	}

	/**
	 * Every request here has one document, so the first InputHash is its only one.
	 */
	private static Element inputHash(String requestXml) throws Exception {
		return (Element) EsignUtil.convertStringToDocument(requestXml).getElementsByTagName("InputHash").item(0);
	}

	/** What an ESP returns for a hash: a CMS SignedData whose messageDigest attribute is that hash, signed by each
	 * key with the certificate of the same index: cert, then otherCert, whose serial number puts it last. */
	private static String espSign(final String hexHash, KeyPair... signerKeys) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Signer i pairs signerKeys[i] with certs[i]; passing otherKeys first therefore signs
		// under cert with the wrong key.
		X509Certificate[] certs = { cert, otherCert };
		for (int i = 0; i < signerKeys.length; i++) {
			// The overridden digest makes the messageDigest attribute carry the request's hash
			// instead of the digest of the empty content, which is how a hash is signed without
			// the document.
			gen.addSigner(signerKeys[i].getPrivate(), certs[i], CMSSignedDataGenerator.DIGEST_SHA256, new DefaultSignedAttributeTableGenerator() {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				@Override
				public AttributeTable getAttributes(Map params) {
					Map withHash = new HashMap(params);
					try {
						// A hash that is not valid hex fails here as an IllegalArgumentException.
						withHash.put(CMSAttributeTableGenerator.DIGEST, Hex.decodeHex(hexHash));
					} catch (Exception e) {
						throw new IllegalArgumentException(e);
					}
					return super.getAttributes(withHash);
				}
			}, null);
		}
		// Both certificates go into the SignedData, whatever the number of signers.
		gen.addCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
				new java.security.cert.CollectionCertStoreParameters(java.util.Arrays.asList(certs)), "BC"));
		// false leaves the empty content out of the structure, so the result is a detached
		// signature; it is returned as Base64 for the DocSignature text.
		return Base64.encodeBase64String(gen.generate(new CMSProcessableByteArray(new byte[0]), false, "BC").getEncoded());
	}

	/**
	 * Every reply carries the same error attributes, so the success tests show that a status of
	 * "1" is accepted even when error attributes are present.
	 */
	private static String espResponse(String status, String signature) {
		return "<EsignResp status=\"" + status + "\" ts=\"2026-12-18T10:00:00\" txn=\"txn-1\" resCode=\"r1\" errCode=\"ESP-944\""
				+ " errMsg=\"OTP validation failed\"><UserX509Certificate>cert</UserX509Certificate><Signatures>"
				+ "<DocSignature id=\"1\" sigHashAlgorithm=\"SHA256\">" + signature + "</DocSignature></Signatures></EsignResp>";
	}

	@Test
	public void fileRequestCarriesEachPdfHashAndIsSignedByTheAsp() throws Exception {
		// One appearance per input file is returned, to be passed on to the response step.
		EsignRequestResponse resp = new CreateEsignRequest().getRequestXml(request("file"));
		assertTrue(resp.getStatus());
		assertEquals(1, resp.getAppearance().length);
		assertNotNull(resp.getAppearance()[0]);
		Document xml = EsignUtil.convertStringToDocument(resp.getRequestXml());
		Element esign = xml.getDocumentElement();
		assertEquals("Esign", esign.getTagName());
		assertEquals("TNIC-001", esign.getAttribute("aspId"));
		// AuthMode.OTP is expected to appear as "1".
		assertEquals("1", esign.getAttribute("AuthMode"));
		assertEquals("txn-1", esign.getAttribute("txn"));
		Element hash = inputHash(resp.getRequestXml());
		assertEquals("doc info", hash.getAttribute("docInfo"));
		// 64 lowercase hex digits, the 32 bytes of a SHA-256 digest.
		assertTrue(hash.getTextContent().matches("[0-9a-f]{64}"));
		NodeList signature = xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// The signature is found by namespace and validated against the ASP's public key, because
		// the request's KeyInfo is not used here.
		DOMValidateContext context = new DOMValidateContext(keys.getPublic(), signature.item(0));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	@Test
	public void textRequestCarriesTheSha256OfEachContent() throws Exception {
		EsignRequestResponse resp = new CreateEsignRequest().getRequestXml(request("text"));
		assertTrue(resp.getStatus());
		// The text hash is the SHA-256 of the UTF-8 bytes, in lowercase hex; "Test1" must match
		// the digest computed here.
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest("Test1".getBytes(StandardCharsets.UTF_8));
		assertEquals(Hex.encodeHexString(sha256), inputHash(resp.getRequestXml()).getTextContent());
	}

	@Test
	public void fileResponseEmbedsTheSignatureInTheOutputPdf() throws Exception {
		// The ESP signs the very hash the request sent, and the request's appearances are handed
		// back so that the signature goes into the PDF the request step prepared.
		EsignRequestResponse req = new CreateEsignRequest().getRequestXml(request("file"));
		String hash = inputHash(req.getRequestXml()).getTextContent();
		EsignRequestResponse resp = new EsignResponse().getEsignResponse("file", req.getAppearance(), espResponse("1", espSign(hash, keys)));
		assertTrue(resp.getStatus());
		assertEquals("1", resp.getDocSigResp()[0].getId());

		File signed = new File(dir, "file-out.pdf");
		PdfReader reader = new PdfReader(signed.getPath());
		AcroFields fields = reader.getAcroFields();
		// The output has one signature field, so the first name is the one just added.
		PdfDictionary sig = fields.getSignatureDictionary(fields.getSignatureNames().get(0));
		// ByteRange is [a, b, c, d]: the signed bytes are b bytes from offset a, followed by d
		// bytes from offset c, which skips the Contents placeholder. For example, [0, 1000, 9000,
		// 500] gives 1500 bytes, from offsets 0–999 and 9000–9499. The copy starts at the top of
		// the file, so it relies on a being 0.
		PdfArray range = sig.getAsArray(PdfName.BYTERANGE);
		RandomAccessFile file = new RandomAccessFile(signed, "r");
		byte[] signedBytes = new byte[range.getAsNumber(1).intValue() + range.getAsNumber(3).intValue()];
		file.readFully(signedBytes, 0, range.getAsNumber(1).intValue());
		file.seek(range.getAsNumber(2).intValue());
		file.readFully(signedBytes, range.getAsNumber(1).intValue(), range.getAsNumber(3).intValue());
		file.close();
		// The signed ranges are the detached content, so verify passes only if the hash sent in
		// the request is the digest of exactly these bytes.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedBytes), sig.getAsString(PdfName.CONTENTS).getOriginalBytes());
		assertTrue(((SignerInformation) cms.getSignerInfos().getSigners().iterator().next()).verify(cert, "BC"));
	}

	@Test
	public void textResponseSignaturesVerifyOnlyForTheSignedText() throws Exception {
		// The text reply takes null appearances, because no PDF is involved.
		String hash = inputHash(new CreateEsignRequest().getRequestXml(request("text")).getRequestXml()).getTextContent();
		EsignRequestResponse resp = new EsignResponse().getEsignResponse("text", null, espResponse("1", espSign(hash, keys)));
		assertTrue(resp.getStatus());
		byte[] pkcs7 = Base64.decodeBase64(resp.getDocSigResp()[0].getPkcs7Resp());
		assertTrue(TextSigning.validateTextContent("Test1", pkcs7));
		// The signed messageDigest is the SHA-256 of "Test1", so "Test2" does not match.
		assertFalse(TextSigning.validateTextContent("Test2", pkcs7));
		// The hash is right, but the first signer signs with otherKeys under cert, so its
		// signature does not verify against its certificate.
		assertFalse(TextSigning.validateTextContent("Test1", Base64.decodeBase64(espSign(hash, otherKeys, otherKeys))));
	}

	@Test
	public void failedResponseGivesTheEspError() throws Exception {
		// With status "0" and no signature, the reply gives the error code and message from the
		// attributes.
		EsignRequestResponse resp = new EsignResponse().getEsignResponse("text", null, espResponse("0", ""));
		assertFalse(resp.getStatus());
		assertEquals("ESP-944", resp.getErrorCode());
		assertEquals("OTP validation failed", resp.getErrorMessage());
	}

	@Test
	public void requestRulesRejectMissingOrOutOfRangeFields() throws Exception {
		// Each bad[i] breaks one rule and expects messages[i]; only the last is a text request, so
		// it can break the rule on text content.
		EsignRequest[] bad = new EsignRequest[6];
		String[] messages = { "Aadhaar number must be empty.", "eSign version is not present.", "Signer Consent is not present.",
				"Input file(s) path must be between 1 to 10.", "Authmode type is empty.", "Text Content(s) must be between 1 to 10." };
		for (int i = 0; i < bad.length; i++) {
			bad[i] = request(i == 5 ? "text" : "file");
		}
		bad[0].setAadhaar("123412341234");
		// A version that is only whitespace counts as not present.
		bad[1].setEsignVersion(" ");
		bad[2].setSignerConsent(null);
		// Eleven entries exceed the limit of ten, even though they are all null.
		bad[3].setInputFilesPath(new String[11]);
		bad[4].setAuthMode(null);
		bad[5].setContentsToSign(new String[0]);
		for (int i = 0; i < bad.length; i++) {
			EsignRequestResponse resp = new CreateEsignRequest().getRequestXml(bad[i]);
			assertFalse(messages[i], resp.getStatus());
			assertEquals(messages[i], resp.getErrorMessage());
		}
		// A PDF that does not exist makes getRequestXml throw, instead of returning a failed
		// status, and the message names the file.
		EsignRequest missing = request("file");
		missing.setInputFilesPath(new String[] { new File(dir, "missing.pdf").getPath() });
		try {
			new CreateEsignRequest().getRequestXml(missing);
			// fail throws an AssertionError, which is not an Exception, so the catch below cannot
			// swallow it.
			fail("a request without the missing PDF's hash");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("missing.pdf"));
		}
	}
}
