package org.selteza.eoffice.dsc;

/** Checked exception of the DSC operations, with a message for the user
 */
public class DSCException extends Exception {
	private static final long serialVersionUID = 1L;

	public DSCException(String message) {
		super(message);
	}

	public DSCException(String message, Throwable cause) {
		super(message, cause);
	}
}
