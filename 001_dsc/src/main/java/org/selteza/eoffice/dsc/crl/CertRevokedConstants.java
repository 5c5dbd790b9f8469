/*
 * Three-digit string codes for the outcomes of a certificate revocation check; the servlet and the
 * web-service client put some of them in the crlWebserviceStatus reply parameter.
 */
package org.selteza.eoffice.dsc.crl;

public class CertRevokedConstants {
	public static final String NOT_REVOKED = "001";
	public static final String REVOKED = "002";
	public static final String CRL_NOT_FOUND = "003";
	public static final String CRL_VERIFIER_WEB_SERVICE_NOT_CALLED = "004";
	public static final String CDP_POINT_DOES_NOT_EXIT = "005";
	public static final String CORRUPTED_CRL_FILE = "006";
	public static final String CRL_FILE_NOT_UPDATED = "007";
	public static final String CRL_CHECK_NOT_PERFORMED_DUE_TO_EXCEPTION = "008";
}
