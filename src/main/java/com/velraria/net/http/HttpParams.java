/*
 * Collects name/value pairs in a list and joins them in insertion order into an
 * application/x-www-form-urlencoded string, so one name can be sent more than once.
 */
package com.velraria.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Form parameters in the order they were put; a name may repeat, and a null value is sent empty.
 */
public class HttpParams {
	private final List<String[]> pairs = new ArrayList<String[]>();

	public void put(String key, String value) {
		pairs.add(new String[]{key, value});
	}

	public String toFormString() {
		StringBuilder form = new StringBuilder();
		try {
			for (String[] pair : pairs) {
				// & is written only between pairs, so a single pair gives a=b and no pairs give an
				// empty string.
				if (form.length() > 0) {
					form.append('&');
				}
				// Both parts are URL-encoded as UTF-8, so put("k", "a b") yields k=a+b and a null
				// value yields k=.
				form.append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
						.append(pair[1] == null ? "" : URLEncoder.encode(pair[1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return form.toString();
	}
}
