/*
 * Reads a UTF-8 file of key=value lines into a Properties table, with typed lookups and a debug
 * dump. getRegConf loads reg.conf from the app's files directory and returns the object even if
 * reading fails.
 */
package com.ixvano.android.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RegConf {

    public RegConf() {
	}

	Properties property = new Properties();

	public void load(final String fileName) throws IOException {
		InputStream in = new FileInputStream(fileName);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			load(reader);
			reader.close();
		} finally {
			in.close();
		}
	}

	/**
	 * Lines starting with "-" are skipped, as are lines whose first '=' is missing or at position
	 * 0; key and value are trimmed, so " port = 80 " stores "port" → "80", and a repeated key
	 * keeps its last value.
	 */
	void load(final BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("-")) {
				continue;
			}
			int index = line.indexOf('=');
			if (index > 0) {
				String key = line.substring(0, index);
				String val = line.substring(index + 1);
				property.put(key.trim(), val.trim());
			}
		}
	}

	public void list() {
		LogMgr.debug("reg.conf dump");
		Set<Map.Entry<Object, Object>> entries = property.entrySet();
		for (Map.Entry<Object, Object> entry : entries) {
			LogMgr.debug(" " + entry);
		}
	}

	public String getValue(final String key) {
		return property.getProperty(key);
	}

	public String getValue(final String key, final String defaultValue) {
		return property.getProperty(key, defaultValue);
	}

	/**
	 * Only "y" or "Y" counts as yes, and a missing key reads as "" and gives false.
	 */
	public boolean isYes(final String key) {
		String value = property.getProperty(key, "");
		return "y".equalsIgnoreCase(value);
	}

	public boolean isNo(final String key) {
		String value = property.getProperty(key, "");
		return "n".equalsIgnoreCase(value);
	}
	
	/**
	 * An IOException, including a missing file, is logged at debug level, and the returned object
	 * holds only the lines read before the failure.
	 */
	public static RegConf getRegConf(Context context) {
		String fileName = context.getFilesDir().getPath() + "/reg.conf";
		RegConf conf = new RegConf();
		try {
			conf.load(fileName);
		} catch (IOException e) {
			LogMgr.debug("reg.conf read error.", e);
		}
		return conf;
	}

}
