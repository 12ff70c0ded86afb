/*
 * A checked exception that carries, next to its message, a type string which callers read with
 * getType to tell kinds of failure apart.
 */
package com.ixnotec.vb;

public class VPClientException extends Exception {

	private static final long serialVersionUID = -5023596382552617699L;
	protected static final String logTag = VPClientException.class.getSimpleName();
	
	/**
	 * These are the type strings VPClient sets itself; VPClient also passes other strings, such as
	 * exception class names or types read from server responses.
	 */
	static final String UNIDENTIFIED_TYPE = "UnidentifiedException";
	static final String INVALID_REQUEST_TYPE = "InvalidRequestException";
	static final String UNAUTHORIZED_TYPE = "UnauthorizedException";
	static final String CONNECTION_ERROR_TYPE = "ConnectionErrorException";
	static final String INVALID_URL_TYPE = "InvalidURLException";
	static final String INVALID_AUDIO_SOURCE_TYPE = "InvalidAudioSoure";
	
	/**
	 * Stays UNIDENTIFIED_TYPE when built from another exception, because that constructor never
	 * calls setType.
	 */
	private String type = UNIDENTIFIED_TYPE;
	
	VPClientException(Exception e) {
		super(e);
	}
	
	VPClientException(String message, String type) {
		super(message);
		setType(type);
	}

	public String getType() {
		return type;
	}

	void setType(String type) {
		this.type = type;
	}

}
