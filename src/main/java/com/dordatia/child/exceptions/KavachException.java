/*
 * Checked exception with the four standard Exception constructors; the web service task raises it
 * for non-200 HTTP replies.
 */
package com.dordatia.child.exceptions;

public class KavachException extends Exception {
	private static final long serialVersionUID = 1L;

	public KavachException() {
		super();
	}

	public KavachException(String message) {
		super(message);
	}

	public KavachException(String message, Throwable cause) {
		super(message, cause);
	}

	public KavachException(Throwable cause) {
		super(cause);
	}


}
