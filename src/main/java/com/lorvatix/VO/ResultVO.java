package com.lorvatix.VO;

/**
 * The outcome of one API call: the HTTP status code and the body.
 */
public class ResultVO {

	private int status;
	private String result;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
