/*
 * Holds two integer settings, debug and testServer, which stay 0 until set. They are reached
 * through getInstance on the one instance created when the class loads.
 */
package com.ixvano.android.libdmclientengine;

public class EngineSettings {
	private static EngineSettings instance;

	static {
		try {
			instance = new EngineSettings();
		} catch (EngineSettingsException e) {
		}
	}

	private int debug = 0;

	private int testServer = 0;

	public static EngineSettings getInstance() {
		return instance;
	}

	public int getDebug() {
		return debug;
	}

	public int getTestServer() {
		return testServer;
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setDebug(int debug) {
		try {
			this.debug = debug;
		} catch (EngineSettingsException e) {
		}
	}

	public void setTestServer(int testServer) {
		try {
			this.testServer = testServer;
		} catch (EngineSettingsException e) {
		}
	}

}
