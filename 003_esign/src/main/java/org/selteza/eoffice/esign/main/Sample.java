/*
 * Builds one eSign request from an EsignRequest, asks CreateEsignRequest for its request XML, and
 * prints either that XML or the error message. It then hands a response XML string to
 * EsignResponse.getEsignResponse, along with the content type and signature appearances taken from
 * the request result. For "text" content, each returned PKCS#7 signature is then checked against
 * the signed text. The request step must run first, because the response step needs its result.
 */
package org.selteza.eoffice.esign.main;

import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.selteza.eoffice.esign.CreateEsignRequest;
import org.selteza.eoffice.esign.EsignResponse;
import org.selteza.eoffice.esign.esign_enum.AuthMode;
import org.selteza.eoffice.esign.hash.TextSigning;
import org.selteza.eoffice.esign.model.DocSignatureResponse;
import org.selteza.eoffice.esign.model.EsignRequest;
import org.selteza.eoffice.esign.model.EsignRequestResponse;
import org.selteza.eoffice.esign.util.EsignUtil;

public class Sample {

	public static void main(String[] args) throws Exception {
		// These arrays start as ten nulls and are only replaced when the content type is "file".
		String[] inputFileNames = new String[10];
		String[] outputFileNames = new String[10];

		/* Data Prepare TO SEND Request */
		EsignRequest esignReqResp = new EsignRequest();
		esignReqResp.setAspId("TNIC-001");
		esignReqResp.setAadhaar("");
		esignReqResp.setSignerConsent("Y");
		esignReqResp.setContentType("file");
		esignReqResp.setAuthMode(AuthMode.OTP);
		esignReqResp.setResponseUrl("https://esign.example:8443/Dummy");
		esignReqResp.setEsignVersion("2.0");
		// A fresh random UUID gives each run its own transaction id.
		esignReqResp.setTxn(UUID.randomUUID().toString());

		// The content type decides which fields get filled: paths, signer names and reason for
		// "file", or contentsToSign for "text". Both checks ignore case, and with "file" set above
		// only this branch runs.
		if (esignReqResp.getContentType().equalsIgnoreCase("file")) {
			esignReqResp.setReason("only Valid for pdf signing");
			String[] signerNames = { "Sample Signer" };
			esignReqResp.setUserName(signerNames);
			inputFileNames = new String[] { "C:\\Users\\sampleuser\\Desktop\\APR details.pdf" };
			outputFileNames = new String[] { "C:\\Users\\sampleuser\\Desktop\\APR details_sign.pdf" };

			inputFileNames = EsignUtil.removeNullFromStringArray(inputFileNames);
			outputFileNames = EsignUtil.removeNullFromStringArray(outputFileNames);

			esignReqResp.setDocInfo(new String[] { "test pdf doc info" });
			esignReqResp.setInputFilesPath(inputFileNames);
			esignReqResp.setOutputFilesPath(outputFileNames);
		}

		if (esignReqResp.getContentType().equalsIgnoreCase("text")) {
			esignReqResp.setDocInfo(new String[] { "test text info" });
			esignReqResp.setContentsToSign(new String[] { "Test1" });
		}

		CreateEsignRequest esignReq = new CreateEsignRequest();
		EsignRequestResponse obj = esignReq.getRequestXml(esignReqResp);
		if (obj.getStatus()) {

			System.out.println("Esign request XML :: " + obj.getRequestXml());
		} else {

			System.out.println("Esign request XML :: " + obj.getErrorMessage());
		}

		/* Response after Successfull sign from ESP */
		String responseXml = "sample response XML";
		EsignResponse resp = new EsignResponse();
		// The content type and appearances come from the request result, so the response is
		// handled with the same state that built the request.
		EsignRequestResponse esignreqsp = resp.getEsignResponse(obj.getContentType(), obj.getAppearance(), responseXml);
		// A respStatus of 0 takes the failure branch, and any other value is treated as success.
		if (esignreqsp.getRespStatus() != 0) {
			System.out.println("Error Message if Success:: " + esignreqsp.getErrorMessage());
			DocSignatureResponse[] docSigResp = esignreqsp.getDocSigResp();
			boolean isVerified;
			// For "text", each PKCS#7 response is Base64-decoded and checked against "Test1", the same
			// string given to setContentsToSign in the text branch. For "file", getEsignResponse has
			// already put the signatures into the output PDFs.
			for (int i = 0; i < docSigResp.length && esignReqResp.getContentType().equalsIgnoreCase("text"); i++) {
				isVerified = TextSigning.validateTextContent("Test1",
						Base64.decodeBase64(docSigResp[i].getPkcs7Resp()));
				System.out.println("Content verification status:: " + isVerified);
			}
		} else {
			// On failure, the error message and error code are printed and no signature is
			// checked.
			System.out.println("Error Message if failed :: " + esignreqsp.getErrorMessage());
			System.out.println("Error Code :: " + esignreqsp.getErrorCode());
		}

	}
}
