/*
 * Prepares PDFs for a two-step signature and then completes them. getMultipleDocumentHash opens
 * each input file and starts an append-mode signature stamper that writes to the matching output
 * path. It places the visible signature, reserves space for the signature contents, and returns
 * the SHA-256 hex of the signed byte ranges along with the still-open PdfSignatureAppearance. A
 * PKCS#7 blob over that hash is then passed to signDocument with the same appearance, which fills
 * the reserved space and closes the document. Both steps rely on the same 8192-byte contents size,
 * and an output file stays unfinished until its appearance reaches signDocument.
 */
package org.selteza.eoffice.esign.hash;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class used for pdf processing (hash generation and signing)
 *
 * **/

public class PdfSigning implements Serializable {
	private static final long serialVersionUID = 1L;

	static {
		// Registers BouncyCastle under the name BC when the class loads; generateHash asks for
		// SHA-256 from provider BC and would throw NoSuchProviderException without it.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 
	 * @param String[] inputFilePath;	array of pdf locations to be signed
	 * @param String[] outputFilePath;	array of pdf locations of Signed pdf
	 * @param String[] coOrdinates;	array of co-ordinates for signature
	 * @param String[] pageNo;	array of page numbers for signature
	 * @param String[] userName;	array of user names for the signed pdf.
	 * @param String reason;	Reason for sign... like initial, approved, reviewed or reviewed with comments
	 * @return HashMap<String, Object>	which contains hash of pdf and signature appearance.
	 * @throws Exception when a document can't be read or a co-ordinate or page number is malformed
	 * 
	 * */
	public static HashMap<String, Object> getMultipleDocumentHash(String[] inputFilePath, String[] outputFilePath
			, String[] coOrdinates, String[] pageNo, String[] userName, String reason) throws Exception {

		String[] hashdocument = new String[inputFilePath.length];

		// Insertion order keeps entries in input order, a hash and then an appearance for each
		// document, sized for two entries per input.
		HashMap<String, Object> hashAndAppearanceMap=new LinkedHashMap<String, Object>(inputFilePath.length * 2);
		PdfSignatureAppearance[] pdfSignatureAppearance = new PdfSignatureAppearance[inputFilePath.length];

		// Index i pairs inputFilePath[i] with outputFilePath[i], userName[i] and, when given,
		// coOrdinates[i] and pageNo[i], so those arrays must be at least as long as inputFilePath.
		for(int i=0; i<inputFilePath.length; i++) {
			String[] pdfCordinates = null;
			try{
			Calendar cal = Calendar.getInstance();
			InputStream fis = new FileInputStream(inputFilePath[i]);

			PdfReader reader;
			try {
				reader = new PdfReader(fis);
			} finally {
				// Closes the file stream right after the reader is built, even if parsing fails.
				fis.close();
			}

			// Not closed here: the stamper keeps writing to this stream until signDocument closes
			// the appearance.
			FileOutputStream fout = new FileOutputStream(outputFilePath[i]);

			// The null char keeps the source PDF version, the null temp file keeps work in memory,
			// and true writes an incremental update so earlier content and signatures are left in
			// place.
			PdfStamper stamper = PdfStamper.createSignature(reader, fout, '\0', null, true);

			pdfSignatureAppearance[i] = stamper.getSignatureAppearance();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
			pdfSignatureAppearance[i].setLayer2Text("Digitally signed by " + userName[i] + "\nDate: " + sdf.format(cal.getTime()));
			// Default reason, replaced below only when a non-empty reason is passed.
			pdfSignatureAppearance[i].setReason("Approved");
			pdfSignatureAppearance[i].setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			pdfSignatureAppearance[i].setAcro6Layers(false);								
			pdfSignatureAppearance[i].setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
			pdfSignatureAppearance[i].setImage(null);
			if (reason != null && !reason.isEmpty()) {
				pdfSignatureAppearance[i].setReason(reason);
			}

			// The placement blocks run in order. With neither array, the fixed rectangle
			// (10,145)-(182,10) goes on the last page, and coOrdinates alone put the parsed
			// rectangle on the last page. pageNo alone puts the fixed rectangle on that page, and
			// with both arrays the last block sets the parsed rectangle on the given page.
			if (coOrdinates == null && pageNo == null) {
				int page = reader.getNumberOfPages();
				pdfSignatureAppearance[i].setVisibleSignature(new Rectangle(10, 145, 182, 10), page, null);
			}

			if (coOrdinates != null) {
				// Each entry needs four comma-separated numbers; for example "36,700,200,760"
				// gives llx 36, lly 700, urx 200, ury 760. Fewer parts or non-numbers throw and
				// are wrapped below.
				pdfCordinates = coOrdinates[i].split(",");
				int page = reader.getNumberOfPages();
				pdfSignatureAppearance[i].setVisibleSignature(new Rectangle(Float.parseFloat(pdfCordinates[0]),
						Float.parseFloat(pdfCordinates[1]), Float.parseFloat(pdfCordinates[2]), Float.parseFloat(pdfCordinates[3])), page, null);
			}

			if (pageNo != null) {
				pdfSignatureAppearance[i].setVisibleSignature(new Rectangle(10, 145, 182, 10), Integer.parseInt(pageNo[i]), null);
			}
			
			if (coOrdinates != null && pageNo != null) {
				pdfCordinates = coOrdinates[i].split(",");
				int page = Integer.parseInt(pageNo[i]);
				pdfSignatureAppearance[i].setVisibleSignature(new Rectangle(Float.parseFloat(pdfCordinates[0]),
						Float.parseFloat(pdfCordinates[1]), Float.parseFloat(pdfCordinates[2]), Float.parseFloat(pdfCordinates[3])), page, null);
			}
			
			// Must equal contentEstimated in signDocument, which pads the PKCS#7 bytes to exactly
			// this size.
			int contentEstimated = 8192;
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			// hex-encoded signature space plus the enclosing brackets
			exc.put(PdfName.CONTENTS, contentEstimated * 2 + 2);

			PdfSignature pdfSignature = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			pdfSignature.setReason(pdfSignatureAppearance[i].getReason());
			pdfSignature.setDate(new PdfDate(pdfSignatureAppearance[i].getSignDate()));
			pdfSignatureAppearance[i].setCryptoDictionary(pdfSignature);
			// preClose writes everything except the contents, leaving 8192*2+2 = 16386 characters
			// for them, and must run before getRangeStream.
			pdfSignatureAppearance[i].preClose(exc);
			
			InputStream rangeStream = pdfSignatureAppearance[i].getRangeStream();
			byte[] bytes = toByteArray(rangeStream);
			// The hash covers every output byte outside the reserved contents, so it is what the
			// PKCS#7 given to signDocument must sign.
			hashdocument[i] = generateHash(bytes);

			// Concatenation runs left to right, so i = 0 gives key hash_id_01 and i = 1 gives
			// hash_id_11; callers must build keys the same way.
			hashAndAppearanceMap.put("hash_id_" + i + 1, hashdocument[i]);
			hashAndAppearanceMap.put("appearance_id_" + i + 1, pdfSignatureAppearance[i]);
			
			}catch (Exception ex){
				// Any failure stops the loop and is rethrown with the input path and the original
				// exception as cause.
				throw new Exception("Document " + inputFilePath[i] + " could not be prepared for signing: " + ex.getMessage(), ex);
			}
		}

		return hashAndAppearanceMap;
	}

	/**
	 * Embeds the PKCS#7 signature into the reserved contents space and closes the document.
	 * 
	 * @throws IOException
	 * @throws DocumentException
	 * @throws Exception
	 */

	public static void signDocument(byte[] pkcs7Response, PdfSignatureAppearance pdfSignatureAppearance) throws IOException, DocumentException, Exception{
		// Must equal the size reserved in getMultipleDocumentHash; the signature is zero-padded up
		// to it, and a pkcs7Response longer than 8192 bytes makes arraycopy throw.
		int contentEstimated = 8192;
		byte[] paddedSig = new byte[contentEstimated];

		System.arraycopy(pkcs7Response, 0, paddedSig, 0, pkcs7Response.length);

		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
		// Writes the padded bytes as hex into the reserved space and finishes the stamper,
		// completing the output file.
		pdfSignatureAppearance.close(dic2);

	}

	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Copies one byte at a time until read returns -1; the stream is left open.
		for (int reads = is.read(); reads != -1; reads = is.read()) {
			baos.write(reads);
		}

		return baos.toByteArray();
	}

	public static String generateHash(byte[] dataBytes)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
		byte[] hashedBytes = digest.digest(dataBytes);
		// A 32-byte SHA-256 digest becomes 64 lowercase hex characters.
		return convertByteArrayToHexString(hashedBytes);
	}

	private static String convertByteArrayToHexString(byte[] arrayBytes) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < arrayBytes.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so that
			// leading zeros survive: 0x0A gives 266, "10a", then "0a", and 0xFF gives 511, "1ff",
			// then "ff".
			stringBuffer.append(Integer.toString((arrayBytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		return stringBuffer.toString();
	}
}
