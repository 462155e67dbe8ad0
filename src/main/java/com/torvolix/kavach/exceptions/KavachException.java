package com.torvolix.kavach.exceptions;

/**
 * In case of any exception while executing an internal functionality
 * 
 */
public class KavachException extends Exception {
	/**
	 * Kept fixed so serialized instances stay compatible while the class has no fields.
	 */
	private static final long serialVersionUID = 1L;

	public KavachException() {
		super();
	}

	public KavachException(String detailMessage) {
		super(detailMessage);
	}

	public KavachException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public KavachException(Throwable throwable) {
		super(throwable);
	}
}
