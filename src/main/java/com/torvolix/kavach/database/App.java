/*
 * Holds one stored app: the row id, the appId string, the label, the package name and the sync
 * flag. Every value is fixed in the constructor and only read through the getters.
 */
package com.torvolix.kavach.database;

/**
 * One row of the apps table.
 */
public class App {

	private long id;
	private String appId;
	private String name;
	private String packageName;
	private boolean sync;

	public App(long id, String appId, String name, String packageName, boolean sync) {
		this.id = id;
		this.appId = appId;
		this.name = name;
		this.packageName = packageName;
		this.sync = sync;
	}

	public long getId() {
		return id;
	}

	public String getAppId() {
		return appId;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isSync() {
		return sync;
	}
}
