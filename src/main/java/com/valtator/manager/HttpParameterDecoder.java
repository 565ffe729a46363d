package com.valtator.manager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the parameters of one request. A servlet sets it as the request attribute "paramsDecoder"
 * before it calls JSONSetHandler or NexacroDataSetHandler, and a handler may replace a value for
 * every later read.
 */
public class HttpParameterDecoder {
	private final Map<String, String> params = new HashMap<String, String>();

	public HttpParameterDecoder(HttpServletRequest request) {
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
			String name = (String)en.nextElement();
			params.put(name, request.getParameter(name));
		}
	}

	/**
	 * The value, or null when there is none.
	 */
	public String getParameter(String name) {
		return params.get(name);
	}

	/**
	 * The value, or "" when there is none.
	 */
	public String getParameterB(String name) {
		String value = params.get(name);
		return (value == null) ? "" : value;
	}

	/**
	 * setter is the object that replaces the value, e.g. the NexacroDataSetHandler that saved it.
	 */
	public void putParameter(String name, String value, Object setter) {
		params.put(name, value);
	}
}
