package org.selteza.eoffice.dsc.util;

import java.util.Base64;

/** Base64 encoding of the data exchanged between applet and server
 */
public class Base64Utils {

	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
