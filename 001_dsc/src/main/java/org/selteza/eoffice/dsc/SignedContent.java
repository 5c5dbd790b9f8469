package org.selteza.eoffice.dsc;

import java.io.Serializable;

/** What was signed and its signature: a text with its detached PKCS#7 signature, or a signed PDF's bytes
 */
public class SignedContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String text;
	private byte[] signature;
	private boolean base64;
	private byte[] signedFile;

	/**
	 * @param text the signed text
	 * @param signature its detached PKCS#7 signature
	 * @param base64 whether the signature is Base64-encoded
	 */
	public SignedContent(String text, byte[] signature, boolean base64) {
		this.text = text;
		this.signature = signature;
		this.base64 = base64;
	}

	/**
	 * @param signedFile the signed PDF
	 */
	public SignedContent(byte[] signedFile) {
		this.signedFile = signedFile;
	}

	public String getText() {
		return text;
	}

	public byte[] getSignature() {
		return signature;
	}

	public boolean isBase64() {
		return base64;
	}

	public byte[] getSignedFile() {
		return signedFile;
	}
}
