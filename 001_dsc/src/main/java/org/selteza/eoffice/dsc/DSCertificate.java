package org.selteza.eoffice.dsc;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/** A user's digital signature certificate with its chain. The private key is transient: it never
 * leaves the client.
 */
public class DSCertificate implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private X509Certificate[] chain;
	private transient PrivateKey privateKey;
	private boolean revokedWSCheckStatus;

	/**
	 * @param chain the certificate first, then its issuers
	 * @param privateKey its private key, or null
	 */
	public DSCertificate(X509Certificate[] chain, PrivateKey privateKey) {
		this.chain = chain;
		this.privateKey = privateKey;
	}

	public X509Certificate getCertificate() {
		return chain[0];
	}

	public BigInteger getSerialNumber() {
		return getCertificate().getSerialNumber();
	}

	public String getIssuedTo() {
		return commonName(getCertificate().getSubjectX500Principal());
	}

	public String getIssuer() {
		return commonName(getCertificate().getIssuerX500Principal());
	}

	/** @return the key usages the certificate names, e.g. "digitalSignature, nonRepudiation", or "any" */
	public String getUsageType() {
		boolean[] usage = getCertificate().getKeyUsage();
		if (usage == null) {
			return "any";
		}
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < usage.length && i < KEY_USAGES.length; i++) {
			if (usage[i]) {
				names.append(names.length() > 0 ? ", " : "").append(KEY_USAGES[i]);
			}
		}
		return names.toString();
	}

	/** @return what the certificate may be used for: Signing, Encryption, both, or Other */
	public String getUsageDescription() {
		boolean[] usage = getCertificate().getKeyUsage();
		if (usage == null) {
			return "Signing, Encryption";
		}
		boolean signing = usage[0] || usage[1];
		boolean encryption = usage[2] || usage[3];
		return signing && encryption ? "Signing, Encryption" : signing ? "Signing" : encryption ? "Encryption" : "Other";
	}

	public Date getNotAfter() {
		return getCertificate().getNotAfter();
	}

	public String getSigAlgName() {
		return getCertificate().getSigAlgName();
	}

	public PublicKey getPublicKey() {
		return getCertificate().getPublicKey();
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** @return the URL of the certificate's CRL distribution point, or null */
	public String getCdpPoint() {
		return getCdpPoint(getCertificate());
	}

	static String getCdpPoint(X509Certificate cert) {
		byte[] extension = cert.getExtensionValue("2.5.29.31");
		if (extension == null) {
			return null;
		}
		try {
			CRLDistPoint distPoint = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extension));
			for (DistributionPoint point : distPoint.getDistributionPoints()) {
				DistributionPointName name = point.getDistributionPoint();
				if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
					for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
						if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
							return DERIA5String.getInstance(generalName.getName()).getString();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** @return whether the certificate is within its validity at the date, now when the date is null */
	public boolean isValid(Date date) {
		try {
			getCertificate().checkValidity(date == null ? new Date() : date);
			return true;
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			return false;
		}
	}

	/** @return whether each certificate of the chain verifies with its issuer's key, the last one being self-signed
	 * @throws DSCException when the chain can't be checked on this system
	 */
	public boolean isAuthentic() throws DSCException {
		for (int i = 0; i < chain.length; i++) {
			X509Certificate issuer = i + 1 < chain.length ? chain[i + 1] : chain[i];
			if (!chain[i].getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
				return false;
			}
			try {
				chain[i].verify(issuer.getPublicKey());
			} catch (GeneralSecurityException e) {
				if (e instanceof SignatureException || e instanceof InvalidKeyException) {
					return false;
				}
				throw new DSCException("The certificate chain could not be checked: " + e.getMessage(), e);
			}
		}
		return true;
	}

	public boolean isRevokedWSCheckStatus() {
		return revokedWSCheckStatus;
	}

	public void setRevokedWSCheckStatus(boolean revokedWSCheckStatus) {
		this.revokedWSCheckStatus = revokedWSCheckStatus;
	}

	private static String commonName(X500Principal principal) {
		try {
			for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			e.printStackTrace();
		}
		return principal.getName();
	}
}
