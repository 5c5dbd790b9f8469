package org.selteza.eoffice.dsc.log;

import java.util.Date;

/** Plain simple logger class writing messages to standard output
 */
public class Logger {
	private Class target;

	public static final Logger getLogger(Class target) {
		return new Logger(target);
	}

	private Logger(Class target) {
		this.target = target;
	}

	public void log(String message) {
		System.out.println(new Date() + " - " + target + " - " + message);
	}
}
