package org.selteza.eoffice.dsc;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/** Checks a certificate against the CRL at its distribution point
 */
public class CRLManager {

	/**
	 * @return "REVOKED" when the CRL lists the certificate, "NETWORK ISSUE" when the CRL can't be
	 *         fetched or read, else "NOT REVOKED" (also when the certificate has no distribution point)
	 */
	public String isCertRevoked(X509Certificate cert) {
		String cdpPoint = DSCertificate.getCdpPoint(cert);
		if (cdpPoint == null) {
			return "NOT REVOKED";
		}
		try {
			InputStream in = new URL(cdpPoint).openStream();
			try {
				X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
				return crl.isRevoked(cert) ? "REVOKED" : "NOT REVOKED";
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "NETWORK ISSUE";
		}
	}
}
