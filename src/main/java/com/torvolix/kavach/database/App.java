package com.torvolix.kavach.database;

/**
 * One row of the apps table.
 */
public class App {

	private long id;

	public App(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
