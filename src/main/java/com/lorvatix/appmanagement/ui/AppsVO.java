/*
 * Holds one app row in six fields that are all filled through setters. appFlag and status have
 * setters but no getters, so only id, appName, packageName and appImage can be read back through
 * this class.
 */
package com.lorvatix.appmanagement.ui;

/**
 * One row of AppChildDetails, as the app list shows it.
 */
public class AppsVO {

	private int id;
	private String appName;
	private String packageName;
	private String appImage;
	private int appFlag;
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppImage() {
		return appImage;
	}

	public void setAppImage(String appImage) {
		this.appImage = appImage;
	}

	public void setAppFlag(int appFlag) {
		this.appFlag = appFlag;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
