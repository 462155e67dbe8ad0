package com.lorvatix.VO;

/**
 * The device id of an app sent to the server.
 */
public class AppDetailsIdVO {

	private int app_id;

	public int getApp_id() {
		return app_id;
	}

	public void setApp_id(int app_id) {
		this.app_id = app_id;
	}
}
