/*
 * Holds the outcome of one request: a success flag, the request id, a numeric error id, the raw
 * response text, and a userData object echoed back from the caller. Every constructor that takes
 * arguments delegates to the five-argument one. Arguments a constructor does not take become null
 * for the text and userData, and 0 for errorMsgId. Only the no-argument constructor keeps the
 * field initialisers.
 */
package cn.o.android.cloud;

public class ServerResponse {

	private Object userData;
	
	public Object getUserData() {
		return userData;
	}

	private boolean success = false;

	private int reqId = -1;

	/**
	 * This initial value survives only the no-argument constructor. Any constructor that takes
	 * arguments but no error id stores 0 here, so a failed fetch reads 0 unless it was the 22
	 * case.
	 */
	private int errorMsgId = Integer.MAX_VALUE;

	/**
	 * This empty string survives only the no-argument constructor. Any constructor that takes
	 * arguments but no text stores null, so check for null before reading it.
	 */
	private String responseStr = "";

	public ServerResponse() {
	}

	public ServerResponse(boolean success, int reqId) {
		this(success, reqId, 0, null, null);
	}

	public ServerResponse(boolean success, int reqId, Object userData) {
		this(success, reqId, 0, null, userData);
	}

	public ServerResponse(boolean success, int reqId, String responseStr) {
		this(success, reqId, 0, responseStr, null);
	}

	public ServerResponse(boolean success, int reqId, String responseStr, Object userData) {
		this(success, reqId, 0, responseStr, userData);
	}
	
	public ServerResponse(boolean success, int reqId, int errorMsgId) {
		this(success, reqId, errorMsgId, null, null);
	}

	public ServerResponse(boolean success, int reqId, int errorMsgId, Object userData) {
		this(success, reqId, errorMsgId, null, userData);
	}
	
	public ServerResponse(boolean success, int reqId, int errorMsgId,
			String responseStr) {
		this(success, reqId, errorMsgId, responseStr, null);
	}

	public ServerResponse(boolean success, int reqId, int errorMsgId,
			String responseStr, Object userData) {
		this.success = success;
		this.reqId = reqId;
		this.errorMsgId = errorMsgId;
		this.responseStr = responseStr;
		this.userData = userData;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getReqId() {
		return reqId;
	}

	public void setReqId(int reqId) {
		this.reqId = reqId;
	}

	public int getErrorMsgId() {
		return errorMsgId;
	}

	public void setErrorMsgId(int errorMsgId) {
		this.errorMsgId = errorMsgId;
	}

	public String getResponseStr() {
		return responseStr;
	}

	public void setResponseStr(String responseStr) {
		this.responseStr = responseStr;
	}

}
