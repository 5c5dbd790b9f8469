/*
 * Turns the XML returned by the eSign service into an EsignRequestResponse. getEsignResponse picks
 * the PDF or text path by content type; both unmarshal the XML into EsignResp and treat status 1
 * as success, copying transaction, timestamp, response code, signer certificate and one
 * DocSignatureResponse per returned signature. The PDF path also Base64-decodes each signature
 * value and embeds it through PdfSigning.signDocument using the appearance at the same index. Any
 * other status copies the error code and message and sets status false.
 */
package org.selteza.eoffice.esign;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.selteza.eoffice.esign.hash.PdfSigning;
import org.selteza.eoffice.esign.model.DocSignatureResponse;
import org.selteza.eoffice.esign.model.EsignRequestResponse;
import org.selteza.eoffice.esign.response.xml.EsignResp;
import org.selteza.eoffice.esign.util.EsignUtil;

public class EsignResponse {

	/**
	 * A file response needs at least one appearance, otherwise the result stays null; a null array
	 * throws for file content, while text content never touches it. Other content types return
	 * null.
	 */
	public EsignRequestResponse getEsignResponse(String contentType,PdfSignatureAppearance[] appearance,String esignResponseXml)
			throws IOException, DocumentException, Exception {
		EsignRequestResponse response = null;

		if (contentType.equalsIgnoreCase("file") && appearance.length > 0) {
			response = getSignedPdfResp(appearance, esignResponseXml);
		}

		if (contentType.equalsIgnoreCase("text")) {
			response = getSignedtextResp(esignResponseXml);
		}

		return response;
	}
	
	

	private EsignRequestResponse getSignedPdfResp(
			PdfSignatureAppearance[] appearance, String esignResponseXml )
			throws IOException, DocumentException, Exception {
		// The Object returned by unmarshallXML is cast to EsignResp, so the XML root must map to
		// that class.
		EsignResp esignResp = (EsignResp) EsignUtil.unmarshallXML(
				EsignResp.class, esignResponseXml );
		EsignRequestResponse resp = new EsignRequestResponse();

		if (esignResp.getStatus() == 1) {
			
			resp.setTxn(esignResp.getTxn());
			resp.setRespStatus(esignResp.getStatus());
			resp.setResTs(esignResp.getTs().toString());
			resp.setRespCode(esignResp.getResCode());
			resp.setUserCert(esignResp.getUserX509Certificate());
			resp.setStatus(true);
			
			// Signature i is paired with appearance i purely by position, so a signature list
			// longer than the appearance array throws ArrayIndexOutOfBoundsException.
			List<EsignResp.Signatures.DocSignature> list = esignResp.getSignatures().getDocSignature();
			int docSigSize = list.size();
			DocSignatureResponse[] docSigResp = new DocSignatureResponse[docSigSize];
			
			for (int i = 0; i < docSigSize; ++i) {
				docSigResp[i] = new DocSignatureResponse();
				docSigResp[i].setId(list.get(i).getId());
				docSigResp[i].setError(list.get(i).getError());
				docSigResp[i].setSigHashAlgo(list.get(i).getSigHashAlgorithm());				
				docSigResp[i].setPkcs7Resp(list.get(i).getValue());
				// The decoded bytes are embedded into the PDF prepared by appearance i, while the
				// Base64 text is kept unchanged in pkcs7Resp.
				PdfSigning.signDocument(Base64.decodeBase64(list.get(i).getValue()), appearance[i]);
				
			}
			
			resp.setDocSigResp(docSigResp);
			resp.setErrorMessage("PDF(s) signed Succesfully.");


		} else {
			
			// On failure no documents are signed and the signature list is not read; getTs must
			// still be present, since toString is called on it.
			resp.setErrorCode(esignResp.getErrCode());
			resp.setErrorMessage(esignResp.getErrMsg());				
			resp.setTxn(esignResp.getTxn());
			resp.setRespStatus(esignResp.getStatus());
			resp.setResTs(esignResp.getTs().toString());
			resp.setRespCode(esignResp.getResCode());
			resp.setStatus(false);
		}

		return resp;
	}

	/**
	 * Same success and failure mapping as the PDF path, but the signature values are only
	 * returned, never decoded or applied, and no appearance is needed.
	 */
	private EsignRequestResponse getSignedtextResp(String esignResponseXml) {
		

		EsignResp esignResp = (EsignResp) EsignUtil.unmarshallXML(EsignResp.class,esignResponseXml);
				
		EsignRequestResponse eSignReqResp =  new EsignRequestResponse();
		
		if (esignResp.getStatus() == 1) {
			
			eSignReqResp.setTxn(esignResp.getTxn());
			eSignReqResp.setRespStatus(esignResp.getStatus());
			eSignReqResp.setResTs(esignResp.getTs().toString());
			eSignReqResp.setRespCode(esignResp.getResCode());
			eSignReqResp.setUserCert(esignResp.getUserX509Certificate());
			eSignReqResp.setStatus(true);
			
			List<EsignResp.Signatures.DocSignature> list = esignResp.getSignatures().getDocSignature();
			int docSigSize = list.size();
			DocSignatureResponse[] docSigResp = new DocSignatureResponse[docSigSize];
			
			for (int i = 0; i < docSigSize; ++i) {
				docSigResp[i] = new DocSignatureResponse();
				docSigResp[i].setId(list.get(i).getId());
				docSigResp[i].setError(list.get(i).getError());
				docSigResp[i].setSigHashAlgo(list.get(i).getSigHashAlgorithm());				
				docSigResp[i].setPkcs7Resp(list.get(i).getValue());
			}
			
			eSignReqResp.setDocSigResp(docSigResp);
			

		} else {
			
			eSignReqResp.setErrorCode(esignResp.getErrCode());
			eSignReqResp.setErrorMessage(esignResp.getErrMsg());				
			eSignReqResp.setTxn(esignResp.getTxn());
			eSignReqResp.setRespStatus(esignResp.getStatus());
			eSignReqResp.setResTs(esignResp.getTs().toString());
			eSignReqResp.setRespCode(esignResp.getResCode());
			eSignReqResp.setStatus(false);
		}
		
		return eSignReqResp;
	}

}
