/*
 * Keeps one registered certificate per user in memory and checks signed content against it.
 * register stores the certificate; verifyLogin and both signing methods look it up through
 * getDSCertificate and pass it to the static verify, which handles either a text with its detached
 * PKCS#7 signature or a signed PDF. Registration has to come first: with no entry for the user,
 * verifyLogin returns false and signing throws. The map lives in this instance only, so entries
 * are lost with it.
 */
package org.selteza.eoffice.dsc.service;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.selteza.eoffice.dsc.DSCException;
import org.selteza.eoffice.dsc.DSCertificate;
import org.selteza.eoffice.dsc.SignedContent;
import org.selteza.eoffice.dsc.servlet.DSCRequestResponse;
import org.selteza.eoffice.dsc.util.Base64Utils;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

/** DSC Management holding each user's registered certificate in memory, by the request's principal
 * name (requests without a principal share one entry)
 */
public class DSCManagerImpl implements DSCManager {

	/**
	 * ConcurrentHashMap rejects null keys and values, which is why user() maps a missing principal
	 * to "" and register refuses a null certificate.
	 */
	private final Map<String, DSCertificate> certificates = new ConcurrentHashMap<String, DSCertificate>();

	public boolean register(DSCRequestResponse request, DSCertificate cert) throws DSCException {
		if (cert == null) {
			throw new DSCException("No certificate was sent for registration.");
		}
		// A second registration for the same user replaces the first; only the last certificate is
		// kept.
		certificates.put(user(request), cert);
		return true;
	}

	public boolean verifyLogin(DSCRequestResponse resp, SignedContent content, String seed) throws DSCException {
		DSCertificate cert = getDSCertificate(resp);
		// The conditions short-circuit, so verify runs only when the seed equals the signed text
		// exactly; a valid signature over any other text still fails the login.
		return cert != null && content != null && seed != null && seed.equals(content.getText()) && verify(content, cert.getCertificate());
	}

	/** @return the user's registered certificate, or null when the user has none */
	public DSCertificate getDSCertificate(DSCRequestResponse resp) throws DSCException {
		return certificates.get(user(resp));
	}

	public boolean signing(DSCRequestResponse request, SignedContent content) throws DSCException {
		DSCertificate cert = getDSCertificate(request);
		if (cert == null) {
			throw new DSCException("No DSC is registered for the user.");
		}
		// A null content gets the same message as a signature that fails to verify.
		if (content == null || !verify(content, cert.getCertificate())) {
			throw new DSCException("The signature does not verify with the registered DSC.");
		}
		return true;
	}

	public boolean signing(DSCRequestResponse request, HashMap<Long, SignedContent> contentMap) throws DSCException {
		// The first content that fails propagates its DSCException and stops the loop. Contents
		// already checked stay checked, and an empty map returns true.
		for (SignedContent content : contentMap.values()) {
			signing(request, content);
		}
		return true;
	}

	/** @return whether the signed text, or the last signature of the signed PDF over its byte range,
	 * verifies with the certificate
	 */
	public static boolean verify(SignedContent content, X509Certificate cert) {
		try {
			byte[] signedBytes;
			byte[] signature;
			// The PDF path is chosen whenever signed file bytes are present, whatever the text
			// holds.
			if (content.getSignedFile() != null) {
				PdfReader reader = new PdfReader(content.getSignedFile());
				AcroFields fields = reader.getAcroFields();
				List<String> names = fields.getSignatureNames();
				// Takes the last name from getSignatureNames; a PDF with no signature throws here
				// and ends up as false in the catch.
				PdfDictionary dictionary = fields.getSignatureDictionary(names.get(names.size() - 1));
				PdfArray range = dictionary.getAsArray(PdfName.BYTERANGE);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// ByteRange holds offset and length pairs. For example, [0, 1000, 17386, 500]
				// concatenates bytes 0 to 999 and 17386 to 17885, which skips the Contents hole
				// that holds the signature.
				for (int i = 0; i < range.size(); i += 2) {
					bytes.write(content.getSignedFile(), range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
				}
				signedBytes = bytes.toByteArray();
				signature = dictionary.getAsString(PdfName.CONTENTS).getOriginalBytes();
			} else {
				signedBytes = content.getText().getBytes(StandardCharsets.UTF_8);
				signature = content.isBase64() ? Base64Utils.decode(content.getSignature()) : content.getSignature();
			}
			// The signature is detached, so the signed bytes are supplied beside it rather than
			// read from inside it.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedBytes), signature);
			for (Object signer : cms.getSignerInfos().getSigners()) {
				if (!((SignerInformation) signer).verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
					return false;
				}
			}
			// A signature with no signers counts as not verified, even though the loop found no
			// failure.
			return !cms.getSignerInfos().getSigners().isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or crypto error yields false rather than an exception, so callers cannot
			// tell a broken input from a bad signature.
			return false;
		}
	}

	private static String user(DSCRequestResponse request) {
		return request.getPrincipalName() == null ? "" : request.getPrincipalName();
	}
}
