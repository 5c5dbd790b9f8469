/*
 * Names three authentication modes, OTP, FP and IRIS, in that declaration order.
 */
package org.selteza.eoffice.esign.esign_enum;

public enum AuthMode {

	OTP, FP, IRIS
}
