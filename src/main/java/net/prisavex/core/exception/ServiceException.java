/*
 * Unchecked exception that carries a numeric code with its message. The code defaults to
 * UnplannedError's code and is replaced when a code or an ExceptionReason is given.
 */
package net.prisavex.core.exception;

import net.prisavex.core.exception.reason.ExceptionReason;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public int code = ExceptionReason.UnplannedError.code;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, int code) {
		super(message);
		this.code = code;
	}

	public ServiceException(ExceptionReason reason) {
		this(reason.message, reason.code);
	}
}
