/*
 * Builds a signed eSign request XML for either PDF files or text contents. getRequestXml picks the
 * builder by content type. Each builder checks the request in a fixed order and returns a failed
 * response carrying the first error it finds. It then makes one SHA256 hash entry per document,
 * wraps the entries in Docs and an Esign object, marshals that to XML and signs it with the key
 * from EsignUtil's key store. For PDFs the prepared signature appearances are returned with the
 * XML, and they must be kept and passed back when the matching response arrives.
 */
package org.selteza.eoffice.esign;

import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.security.KeyStore;
import java.util.HashMap;

import org.selteza.eoffice.esign.hash.PdfSigning;
import org.selteza.eoffice.esign.hash.TextSigning;
import org.selteza.eoffice.esign.model.EsignRequest;
import org.selteza.eoffice.esign.model.EsignRequestResponse;
import org.selteza.eoffice.esign.request.xml.Docs;
import org.selteza.eoffice.esign.request.xml.Esign;
import org.selteza.eoffice.esign.request.xml.InputHash;
import org.selteza.eoffice.esign.util.EsignUtil;
import org.w3c.dom.Document;

public class CreateEsignRequest {

	/**
	 * Content type is matched case-insensitively; a value other than file or text leaves the
	 * result null, and a null content type throws before either builder runs.
	 */
	public EsignRequestResponse getRequestXml(EsignRequest esignReqResp)
			throws Exception {
		EsignRequestResponse resp = null;

		if (esignReqResp.getContentType().equalsIgnoreCase("file")) {
			resp = createPdfSigningRequestXml(esignReqResp);
		}

		if (esignReqResp.getContentType().equalsIgnoreCase("text")) {
			resp = createTextSigningRequestXml(esignReqResp);
		}

		return resp;
	}

	/**
	 * Validation failures come back as status false with a message, not as exceptions; faults that
	 * escape validation, such as a null array, reach the catch block and surface as a wrapped
	 * exception.
	 */
	private EsignRequestResponse createPdfSigningRequestXml(EsignRequest esignReqResp)
			throws Exception {

		EsignRequestResponse resp = new EsignRequestResponse();

		try {
					
			// Content type is set first so that every early-return failure response still reports
			// which path produced it.
			resp.setContentType(esignReqResp.getContentType());
			// Start Validation
			if (!esignReqResp.getAadhaar().trim().equals("")) {
				// A non-blank Aadhaar value is rejected; the blank value that passes is the one
				// later copied into the ekyc id.
				resp.setStatus(false);
				resp.setErrorMessage("Aadhaar number must be empty.");
				return resp;
			}

			if (esignReqResp.getEsignVersion() == null
					|| esignReqResp.getEsignVersion().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("eSign version is not present.");
				return resp;
			}

			if (esignReqResp.getAspId() == null
					|| esignReqResp.getAspId().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("ASP ID is not present.");
				return resp;
			}

			if (esignReqResp.getSignerConsent() == null
					|| esignReqResp.getSignerConsent().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("Signer Consent is not present.");
				return resp;
			}

			// Input and output path arrays are each limited to 1..10 entries; their lengths are
			// not compared with each other here.
			if (esignReqResp.getInputFilesPath() == null
					|| esignReqResp.getInputFilesPath().length < 1
					|| esignReqResp.getInputFilesPath().length > 10) {
				resp.setStatus(false);
				resp.setErrorMessage("Input file(s) path must be between 1 to 10.");
				return resp;
			}

			if (esignReqResp.getOutputFilesPath() == null
					|| esignReqResp.getOutputFilesPath().length < 1
					|| esignReqResp.getOutputFilesPath().length > 10) {
				resp.setStatus(false);
				resp.setErrorMessage("Output file(s) path must be between 1 to 10.");
				return resp;
			}
			// Rejecting a null auth mode here keeps the switch below from throwing on a null enum.
			if (esignReqResp.getAuthMode() == null) {
				resp.setStatus(false);
				resp.setErrorMessage("Authmode type is empty.");
				return resp;
			}
			// A null user name or doc info array throws NullPointerException here, which the catch
			// block rewraps; an array of 1..10 entries passes.
			if (esignReqResp.getUserName().length < 1 || esignReqResp.getUserName().length > 10) {
				resp.setStatus(false);
				resp.setErrorMessage("User Name(s) must be between 1 to 10.");
				return resp;
			}

			if (esignReqResp.getDocInfo().length < 1 || esignReqResp.getDocInfo().length > 10) {
				resp.setStatus(false);
				resp.setErrorMessage("Document(s) Info must be between 1 to 10.");
				return resp;
			}

			if (esignReqResp.getResponseUrl() == null
					|| esignReqResp.getResponseUrl().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("eSign response url is not present.");
				return resp;
			}

			if (esignReqResp.getTxn() == null
					|| esignReqResp.getTxn().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("eSign transaction ID is not present.");
				return resp;
			}

			// One call yields, for all documents, the hash strings and PdfSignatureAppearance
			// objects in a single map; it must come first because the hashes go into the XML and
			// the appearances are needed when the signed response returns.
			HashMap<String, Object> multiplePdfHash = PdfSigning
					.getMultipleDocumentHash(esignReqResp.getInputFilesPath(),
							esignReqResp.getOutputFilesPath(),
							esignReqResp.getFileCoordinate(),
							esignReqResp.getPageNo(),
							esignReqResp.getUserName(),
							esignReqResp.getReason());

			String authMode=null;
			// Maps the enum to the code placed in the request: OTP gives 1, FP 2, IRIS 3; any
			// other constant leaves authMode null.
			switch (esignReqResp.getAuthMode()) {
			case OTP: authMode="1";
				break;
			case FP: authMode="2";
				break;
			case IRIS: authMode="3";
				break;

			default:
				break;
			}
			// The map holds a hash and an appearance entry per document
			int arrayLength = multiplePdfHash.size()/2;
			// For example, three documents give six map entries and arrayLength 3, so hash ids run
			// 1, 2, 3.
			InputHash[] inputHash = new InputHash[arrayLength];
			PdfSignatureAppearance[] pdfSignatureAppearance = new PdfSignatureAppearance[arrayLength];
			for (int i = 0; i < arrayLength; i++) {
				inputHash[i] = new InputHash();
				inputHash[i].setId(String.valueOf(i + 1));
				inputHash[i].setHashAlgorithm("SHA256");
				inputHash[i]
						.setHash((String) multiplePdfHash.get("hash_id_" + i
								+ 1));
				// Doc info is read by the same index, so getDocInfo must hold at least arrayLength
				// entries or this throws ArrayIndexOutOfBoundsException.
				inputHash[i].setDocInfo(esignReqResp.getDocInfo()[i]);
				// Appearance i is stored at index i, matching hash id i + 1; the response side
				// pairs each returned signature with its appearance by this position.
				pdfSignatureAppearance[i] = (PdfSignatureAppearance) multiplePdfHash
						.get("appearance_id_" + i + 1);

			}

			Docs docs = new Docs();
			docs.setHash(inputHash);

			// Version, signer consent, transaction id, ASP id and response URL come from the
			// request, the timestamp is taken at build time, and the ekyc id type is fixed to A.
			Esign esign = new Esign();
			esign.setVer(esignReqResp.getEsignVersion());
			esign.setSc(esignReqResp.getSignerConsent());
			esign.setTs(EsignUtil.getTimeStamp());
			esign.setTxn(esignReqResp.getTxn());
			esign.seteKycIdType("A");
			esign.setEkycId(esignReqResp.getAadhaar());
			esign.setAspId(esignReqResp.getAspId());
			esign.setAuthMode(authMode);
			// With pkcs7 as the response type, each returned signature value is later
			// Base64-decoded and embedded by EsignResponse.
			esign.setResponseSigType("pkcs7");
			esign.setResponseUrl(esignReqResp.getResponseUrl());
			esign.setDocs(docs);

			KeyStore.PrivateKeyEntry keyEntry = EsignUtil.getKeyFromKeyStore();

			// The marshalled string is parsed into a DOM Document and serialized again before
			// signing; signXML receives that string and the private key entry loaded just above.
			String esignXml = EsignUtil.marshallObj(Esign.class, esign);

			Document XmlDoc = EsignUtil.convertStringToDocument(esignXml);

			String esignxmlSigned = EsignUtil.signXML(
					EsignUtil.convertDocumentToString(XmlDoc), true, keyEntry);

			resp.setRequestXml(esignxmlSigned);
			resp.setContentType(esignReqResp.getContentType());
			// The request URL field carries the caller's response URL as given.
			resp.setRequestUrl(esignReqResp.getResponseUrl());
			resp.setStatus(true);
			// The appearances travel back in the response so they can be handed to
			// EsignResponse.getEsignResponse in the same order.
			resp.setAppearance(pdfSignatureAppearance);

		} catch (Exception ex) {
			// Any exception, including a NullPointerException raised during validation, is printed
			// and rethrown wrapped in a plain Exception whose cause is the original.
			ex.printStackTrace();
			throw new Exception(ex);
		}

		return resp;
	}

	/**
	 * Same flow as the PDF builder but hashes text in memory: no input, output or user name arrays
	 * are checked, no appearances are produced, and the response carries only the signed XML.
	 */
	private EsignRequestResponse createTextSigningRequestXml(EsignRequest esignReqResp)
			throws Exception {

		EsignRequestResponse resp = new EsignRequestResponse();

		try {
			
			resp.setContentType(esignReqResp.getContentType());
			// Start Validation

			if (!esignReqResp.getAadhaar().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("Aadhaar number must be empty.");
				return resp;
			}

			if (esignReqResp.getEsignVersion() == null
					|| esignReqResp.getEsignVersion().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("eSign version is not present.");
				return resp;
			}

			if (esignReqResp.getAspId() == null
					|| esignReqResp.getAspId().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("ASP ID is not present.");
				return resp;
			}

			if (esignReqResp.getSignerConsent() == null
					|| esignReqResp.getSignerConsent().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("Signer Consent is not present.");
				return resp;
			}
			if (esignReqResp.getAuthMode() == null) {
				resp.setStatus(false);
				resp.setErrorMessage("Authmode type is empty.");
				return resp;
			}
			

			if (esignReqResp.getDocInfo().length < 1 || esignReqResp.getDocInfo().length > 10) {
				resp.setStatus(false);
				resp.setErrorMessage("Document(s) Info must be between 1 to 10.");
				return resp;
			}

			if (esignReqResp.getResponseUrl() == null
					|| esignReqResp.getResponseUrl().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("eSign response url is not present.");
				return resp;
			}

			// Text contents are limited to 1..10 items; a null array throws here and is rewrapped
			// by the catch block.
			if (esignReqResp.getContentsToSign().length < 1
					|| esignReqResp.getContentsToSign().length > 10) {
				resp.setStatus(false);
				resp.setErrorMessage("Text Content(s) must be between 1 to 10.");
				return resp;
			}

			// Doc info may be longer than the contents but not shorter, because entry i is read
			// for each content below; for example, 3 contents with 2 doc info entries are
			// rejected.
			if (esignReqResp.getDocInfo().length < esignReqResp.getContentsToSign().length) {
				resp.setStatus(false);
				resp.setErrorMessage("Document(s) Info must be given for each text content.");
				return resp;
			}

			if (esignReqResp.getTxn() == null
					|| esignReqResp.getTxn().trim().equals("")) {
				resp.setStatus(false);
				resp.setErrorMessage("eSign transaction ID is not present.");
				return resp;
			}

			String authMode=null;
			switch (esignReqResp.getAuthMode()) {
			case OTP: authMode="1";
				break;
			case FP: authMode="2";
				break;
			case IRIS: authMode="3";
				break;

			default:
				break;
			}
			// One hash per text item: ids run from 1 and each hash is computed by
			// TextSigning.getContentHash on the item itself.
			int arrayLength = esignReqResp.getContentsToSign().length;
			InputHash[] inputHash = new InputHash[arrayLength];
			
			for (int i = 0; i < arrayLength; i++) {
				inputHash[i] = new InputHash();
				inputHash[i].setId(String.valueOf(i + 1));
				inputHash[i].setHashAlgorithm("SHA256");
				inputHash[i]
						.setHash(TextSigning
								.getContentHash(esignReqResp.getContentsToSign()[i]));
				inputHash[i].setDocInfo(esignReqResp.getDocInfo()[i]);
			}

			Docs docs = new Docs();
			docs.setHash(inputHash);

			Esign esign = new Esign();
			esign.setVer(esignReqResp.getEsignVersion());
			esign.setSc(esignReqResp.getSignerConsent());
			esign.setTs(EsignUtil.getTimeStamp());
			esign.setTxn(esignReqResp.getTxn());
			esign.seteKycIdType("A");
			esign.setEkycId(esignReqResp.getAadhaar());
			esign.setAspId(esignReqResp.getAspId());
			esign.setAuthMode(authMode);
			esign.setResponseSigType("pkcs7");
			esign.setResponseUrl(esignReqResp.getResponseUrl());
			esign.setDocs(docs);

			KeyStore.PrivateKeyEntry keyEntry = EsignUtil.getKeyFromKeyStore();

			String esignXml = EsignUtil.marshallObj(Esign.class, esign);

			Document XmlDoc = EsignUtil.convertStringToDocument(esignXml);

			String esignxmlSigned = EsignUtil.signXML(
					EsignUtil.convertDocumentToString(XmlDoc), true, keyEntry);

			resp.setRequestXml(esignxmlSigned);
			resp.setContentType(esignReqResp.getContentType());
			resp.setRequestUrl(esignReqResp.getResponseUrl());
			// No appearance is set here; the text branch of EsignResponse does not use one.
			resp.setStatus(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		}

		return resp;
	}

}
