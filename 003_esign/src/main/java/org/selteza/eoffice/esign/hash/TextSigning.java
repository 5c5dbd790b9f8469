/*
 * Hashes and verifies text, reusing the SHA-256 hex encoding from PdfSigning. getContentHash turns
 * a string into UTF-8 bytes and returns PdfSigning.generateHash of them. validateTextContent
 * checks a detached PKCS#7 blob against the same UTF-8 bytes, verifying each signer with the
 * certificate the blob carries for it. main runs that check on a fixed sample text and a Base64
 * signature.
 */
package org.selteza.eoffice.esign.hash;

import java.nio.charset.Charset;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorException;

/**
 * 
 * Class used for text processing (content hash and signature validation)
 * 
 * **/

public class TextSigning {
	
	static {
		// Registers BouncyCastle as BC; the hash call and the CMS certificate and verify calls
		// below all request that provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}
	public static String getContentHash(String content) throws Exception {
		String contentHash = null;
		// A null content throws instead of hashing, while an empty string is still hashed as zero
		// bytes.
		if(content != null){
			// This encoding must match the one in validateTextContent, or a hash and a signature
			// over the same text would cover different bytes.
			byte[] contentBytes = content.getBytes(Charset.forName("UTF-8"));
			contentHash = PdfSigning.generateHash(contentBytes);
		}else{
			throw new Exception("null or no input from client application.");
		}
		
		return contentHash;
	}
	
	/**
	 * Returns true only when at least one signer exists and every signer verifies. An empty blob,
	 * no signers, a parse failure or any exception gives false, but a null pkcs7Resp is not caught
	 * because its length is read before the try.
	 */
	public static boolean validateTextContent(String input, byte[] pkcs7Resp){
		boolean result = false;
		if(pkcs7Resp.length<=0) return result;
		try {
			// The input text is supplied as the detached content, so verification checks the
			// blob's digest against these UTF-8 bytes; any change to the text, spacing included,
			// makes it fail.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(input.getBytes(Charset.forName("UTF-8"))), pkcs7Resp);
			// Certificates are read from inside the blob itself.
			CertStore certStore = cms.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = cms.getSignerInfos();
			Collection signerCollection = signers.getSigners();
			Iterator signerIterator = signerCollection.iterator();
			while (signerIterator.hasNext()){
				SignerInformation signer =(SignerInformation)signerIterator.next();
				// Selects embedded certificates matching this signer's identifier. Only the first
				// is used, and if none match, next() throws, which ends in false.
				Collection certCollection = certStore.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
	            X509Certificate cert = (X509Certificate)certIt.next();
	            // Checks the signature with the certificate's public key and the content digest;
	            // the first failure breaks out with false.
	            result = signer.verify(cert, "BC");
	            if (!result) {
	            	break;
	            }
			}
			return result;
		} catch (Exception e) {
			// The error goes only to standard error; callers just see false.
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	public static void main(String[] args) throws CMSException, OperatorException {
		// Sample text checked exactly as written, markup and spacing included, since any change
		// alters its UTF-8 bytes.
		String origContent ="<p style=\"line-height: normal; margin: 0pt 0pt 0.0001pt;\"><span style=\"font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11pt;\">In reference to Note#18, the proposal at Note#16 concurred. DG, NIC may kindly approve.</span></p>";
		
		// Base64 form of the PKCS#7 blob checked against origContent below.
		String pkcs = "MIIOdAYJKoZIhvcNAQcCoIIOZTCCDmECAQExDzANBglghkgBZQMEAgEFADALBgkqhkiG9w0BBwGgggyEMIIDIzCCAgugAwIBAgICJ60wDQYJKoZIhvcNAQELBQAwOjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEXMBUGA1UEAxMOQ0NBIEluZGlhIDIwMTQwHhcNMTQwMzA1MTAxMDQ5WhcNMjQwMzA1MTAxMDQ5WjA6MQswCQYDVQQGEwJJTjESMBAGA1UEChMJSW5kaWEgUEtJMRcwFQYDVQQDEw5DQ0EgSW5kaWEgMjAxNDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAN7IUL2K/yINrn+sglna9CkJ1AVrbJYBvsylsCF3vhStQC9kb7t4FwX7s+6AAMSakL5GUDJxVVNhMqf/2paerAzFACVNR1AiMLsG7ima4pCDhFn7t9052BQRbLBCPg4wekx6j+QULQFeW9ViLV7hjkEhKffeuoc3YaDmkkPSmA2mz6QKbUWYUu4PqQPRCrkiDH0ikdqR9eyYhWyuI7Gm/pc0atYnp1sru3rtLCaLS0ST/N/ELDEUUY2wgxglgoqEEdMhSSBL1CzaA8Ck9PErpnqC7VL+sbSyAKeJ9n56FttQzkwYjdOHMrgJRZaPb2i5VoVo1ZFkQF3ZKfiJ25VH5+8CAwEAAaMzMDEwDwYDVR0TAQH/BAUwAwEB/zARBgNVHQ4ECgQIQrjFz22zV+EwCwYDVR0PBAQDAgEGMA0GCSqGSIb3DQEBCwUAA4IBAQAdAUjv0myKyt8GC1niIZplrlksOWIR6yXLg4BhFj4ziULxsGK4Jj0sIJGCkNJeHl+Ng9UlU5EI+r89DRdrGBTF/I+g3RHcViPtOne9xEgWRMRYtWD7QZe5FvoSSGkW9aV6D4iGLPBQML6FDUkQzW9CYDCFgGC2+awRMx61dQVXiFv3Nbkqa1Pejcel8NMAmxjfm5nZMd3Ft13hy3fNF6UzsOnBtMbyZWhS8Koj2KFfSUGX+M/DS1TG2ZujwKKXCuKq7+67m0WF6zohoHJbqjkmKX34zkuFnoXaXco9NkOi0RBvLCiqR2lKfzLM7B69bje+z0EqnRNo5+s8PWSdy+xtMIIEJDCCAwygAwIBAgICJ8AwDQYJKoZIhvcNAQELBQAwOjELMAkGA1UEBhMCSU4xEjAQBgNVBAoTCUluZGlhIFBLSTEXMBUGA1UEAxMOQ0NBIEluZGlhIDIwMTQwHhcNMTYwNzI4MDkyNTE4WhcNMjQwMzA1MDYzMDAwWjCBwTELMAkGA1UEBhMCSU4xDjAMBgNVBAoTBUMtREFDMSAwHgYDVQQLExdDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEPMA0GA1UEERMGNDExMDA3MRQwEgYDVQQIEwtNYWhhcmFzaHRyYTElMCMGA1UECRMcUHVuZSBVbml2ZXJzaXR5IENhbXB1cywgUHVuZTEaMBgGA1UEMxMRMXN0IGZsb29yLCBLaG9zbGExFjAUBgNVBAMTDUMtREFDIENBIDIwMTQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCYxLdnqHi9Kq57pJuv0ijLCcsbFWirh3vKvoWmxX+i5WacwDZqbF6Oia5aHEgLL0YPeJ+FBNoEAYrDvIGc+UmkAKvM/6+KN+/lhDf6TBDMNntCsZ45GrkLcsUXHu9MLEqcAUOku8T6aD/JexF2E5Sg//exL9xvUwwa4TgQm8N1rZBPm5cOPkn3YRerfzHKjoxDwxIN3iVS5BjjbJrwGbcOb+yqZo7xKNdHlDKljEYNFpkYWD7rhDrOlPq3IIOi74b1WpoT67//fkHu1qYFuUHU5mwkqRZ6gGlH6rYYx9LoLN2Gch8f7IcujvxJLaX5Q57pKiWBFa4FFhIZrupJ66NRAgMBAAGjgaswgagwEgYDVR0TAQH/BAgwBgEB/wIBADARBgNVHQ4ECgQIQUNyyOQ0cfwwEgYDVR0gBAswCTAHBgVggmRkAjATBgNVHSMEDDAKgAhCuMXPbbNX4TAOBgNVHQ8BAf8EBAMCAQYwRgYDVR0fBD8wPTA7oDmgN4Y1aHR0cDovL2NjYS5nb3YuaW4vcncvcmVzb3VyY2VzL0NDQUluZGlhMjAxNExhdGVzdC5jcmwwDQYJKoZIhvcNAQELBQADggEBAL+ELhdhs5EJmH4G8Allsf+JXnI1Wo/xgDBj0XvvhFD+4L0ZlKwm3Z7c21x4xw/AIUdhJ3YTXhih9HiJxAzS7trWmBRyEv3ebG5nQpID+uCAYjgd+SAStUK58Dm6ztiS06RtE5X780tdIEMDCFQDIcRpwqhGGGoapE7V7r0eXUoSEd+Ba0OxxmBqz5ebKR+XEM9//UHMvkObow/ZFR8IRZzFbWbUIVRbYtvO8ZCUMFlGwijGzpbDZPKxiYurY6TK1vVoJ54Cr0amkImQtaJNMLjOXCBS0K2jxguiT2jHoQ8L+mt5aNETT9HHkeZJorM+V6kqSy6zXMhhzIaO7DsFAbkwggUxMIIEGaADAgECAhMK7DPh9nFSmkhc17kArsM+Ju0HMA0GCSqGSIb3DQEBCwUAMIHBMQswCQYDVQQGEwJJTjEOMAwGA1UEChMFQy1EQUMxIDAeBgNVBAsTF0NlcnRpZmljYXRpb24gQXV0aG9yaXR5MQ8wDQYDVQQREwY0MTEwMDcxFDASBgNVBAgTC01haGFyYXNodHJhMSUwIwYDVQQJExxQdW5lIFVuaXZlcnNpdHkgQ2FtcHVzLCBQdW5lMRowGAYDVQQzExExc3QgZmxvb3IsIEtob3NsYTEWMBQGA1UEAxMNQy1EQUMgQ0EgMjAxNDAeFw0xODA3MTYwNzAzNTZaFw0xODA3MTYwNzMzNTZaMIHUMQ4wDAYDVQQGEwVJbmRpYTEOMAwGA1UECBMFRGVsaGkxETAPBgNVBAoTCFBlcnNvbmFsMRcwFQYDVQQDEw5WaXNobnUgQ2hhbmRyYTEPMA0GA1UEERMGMTEwMDIyMUowSAYDVQQtA0EAMzQwMDE5MzZjNWE4NjFmZWViZDAyZWRkODE2MzU4NmY0NzNkY2E1M2I2ODY1ZjFlN2Y2ZDU3N2YyNTcyZjA2NDEpMCcGA1UEQRMgOWFiYTZjNGU1YzY5NGNjZWIxNTU3Njc2YzQyN2ZmNzgwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARiuBYAIQ2DBrFFL73b75ViYdZjfupa+5vOJOQI/Sx4ce6ovgYmu2pzhRsU5ekVpu+3rAM34JuWljpNKAm1RaOEo4IB1jCCAdIwCQYDVR0TBAIwADAdBgNVHQ4EFgQU32qy6ZBknf10DvOEfueXL6/dUzEwEwYDVR0jBAwwCoAIQUNyyOQ0cfwwDgYDVR0PAQH/BAQDAgbAMDkGA1UdHwQyMDAwLqAsoCqGKGh0dHBzOi8vZXNpZ24uY2RhYy5pbi9jYS9lc2lnbkNBMjAxNC5jcmwwggFEBgNVHSAEggE7MIIBNzCCAQEGB2CCZGQBCQIwgfUwMAYIKwYBBQUHAgEWJGh0dHBzOi8vZXNpZ24uY2RhYy5pbi9jYS9DUFMvQ1BTLnBkZjCBwAYIKwYBBQUHAgIwgbMwPhY6Q2VudHJlIGZvciBEZXZlbG9wbWVudCBvZiBBZHZhbmNlZCBDb21wdXRpbmcgKEMtREFDKSwgUHVuZTAAGnFUaGlzIENQUyBpcyBvd25lZCBieSBDLURBQyBhbmQgdXNlcnMgYXJlIHJlcXVlc3RlZCB0byByZWFkIENQUyBiZWZvcmUgdXNpbmcgdGhlIEMtREFDIENBJ3MgY2VydGlmaWNhdGlvbiBzZXJ2aWNlczAwBgdggmRkAgQBMCUwIwYIKwYBBQUHAgIwFxoVQWFkaGFhciBlS1lDLU9UUCAyMDExMA0GCSqGSIb3DQEBCwUAA4IBAQBZn6OCi4EFUmDkLZcVcwmt0IiihI9mC2alw7egHwe2Ruw5SNryIiigfTwiBsDJA1bpaJ+cOHKoqdDdOYFZUaElS8aRudMKraptZ643LDSjVA1I5AA2MJMZVqVucQJ2Z/ICZMZxnHkMiowgullEse2eDVvvvYBPQDe8Dl2eqOKcHWpWLvlz8nNAaOhxapCRW4AOgA98iU2rrj/uApD8BYmjFYzrUy4lvfcwhw4x8VlBa8lmWY8csXyIgoPu4Yv0JzvEwvAHAXNENi8fT7tU8ffaCjdYQhgYEITczEm5mPbzsKJHZWkp9041V44Ny8FojZPA2EwaJK5Su3Vfwh6QsdYNMYIBtDCCAbACAQEwgdkwgcExCzAJBgNVBAYTAklOMQ4wDAYDVQQKEwVDLURBQzEgMB4GA1UECxMXQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxDzANBgNVBBETBjQxMTAwNzEUMBIGA1UECBMLTWFoYXJhc2h0cmExJTAjBgNVBAkTHFB1bmUgVW5pdmVyc2l0eSBDYW1wdXMsIFB1bmUxGjAYBgNVBDMTETFzdCBmbG9vciwgS2hvc2xhMRYwFAYDVQQDEw1DLURBQyBDQSAyMDE0AhMK7DPh9nFSmkhc17kArsM+Ju0HMA0GCWCGSAFlAwQCAQUAoGkwGAYJKoZIhvcNAQkDMQsGCSqGSIb3DQEHATAcBgkqhkiG9w0BCQUxDxcNMTgwNzE2MDcwMzU2WjAvBgkqhkiG9w0BCQQxIgQg6nUWr9X7bDTrD71wzY6uE+p2RvABO7iyf9CZNpq3eOswDAYIKoZIzj0EAwIFAARHMEUCIAWipqmySn5Bdb3rW1QF4PQ2VGBDmu7lW1ol5boeTgIdAiEAyryuSuHI3Hxquh5wTdTAowXdTHPMRIIdAKW+wm1f3uQ=";
		System.out.println("Decoded String :: "+Base64.decodeBase64(pkcs));
		// Decodes the Base64 again and passes the raw bytes; this prints true only if every
		// embedded signer verifies over origContent.
		boolean verified = validateTextContent(origContent, Base64.decodeBase64(pkcs));
		System.out.println("is Verified :: "+verified);
	}

}
