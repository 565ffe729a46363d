/*
 * Builds JSONSetHandler configs that take the document from a file, over HTTP or from a request
 * parameter, and checks that the records under "items" come out as rows. Each request carries an
 * HttpParameterDecoder in "paramsDecoder", as a servlet sets it before a handler runs.
 */
package com.valtator.util.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import com.valtator.manager.HttpParameterDecoder;
import com.valtator.util.TestHttpServer;

class JSONSetHandlerTest {
	static final String DOC = "{\"items\":[{\"id\":1,\"nm\":\"a\"},{\"id\":2,\"nm\":\"b\"}]}";
	/**
	 * Closes recordMetaData and the whole config object, so a config only has to supply
	 * documentSource and request in front of it.
	 */
	static final String META = "\"recordSelector\":[\"{}\",\"[]\",\"x\"],\"recordMetaData\":{\"fields\":["
			+ "{\"name\":\"id\",\"selector\":[\"id\"],\"required\":true},{\"name\":\"nm\",\"selector\":[\"nm\"]}]}}";

	/**
	 * Arguments come in name, value pairs.
	 */
	static MockHttpServletRequest request(String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		for (int i = 0; i < params.length; i += 2)
			req.addParameter(params[i], params[i + 1]);
		req.setAttribute("paramsDecoder", new HttpParameterDecoder(req));
		return req;
	}

	static String rows(JSONSetHandler h, MockHttpServletRequest req) {
		h.makeDataSet(req);
		StringBuilder sb = new StringBuilder();
		while (h.next())
			sb.append(h.getField(1)).append(',').append(h.getField(2)).append(';');
		return sb.toString();
	}

	/**
	 * The config is JSON text built by joining strings, so request must be the text of a JSON
	 * object.
	 */
	static JSONSetHandler handler(String source, String request) throws Exception {
		return new JSONSetHandler(JSONSetHandler.configJSONMetaDa(
				"{\"documentSource\":\"" + source + "\",\"request\":" + request + "," + META));
	}

	@Test
	void readsConfigAndDocumentFromFiles(@TempDir Path dir) throws Exception {
		Path doc = Files.writeString(dir.resolve("doc.json"), DOC);
		File config = Files.writeString(dir.resolve("config.json"),
				"{\"documentSource\":\"FILE\",\"request\":{\"url\":\"" + doc + "\"}," + META).toFile();
		assertEquals("1,a;2,b;", rows(new JSONSetHandler(config), request()));
	}

	@Test
	void fetchesDocumentOverHttp() throws Exception {
		try (TestHttpServer server = new TestHttpServer("application/json", DOC)) {
			// "^name^" is filled from the request parameter name, so q is sent as q=x+y.
			String params = "\"parameters\":{\"a\":\"1\",\"q\":\"^name^\"}}";
			MockHttpServletRequest req = request("name", "x y");
			String sessionId = req.getSession().getId();
			JSONSetHandler get = handler("HTTP", "{\"url\":\"" + server.url("/d") + "\",\"method\":\"GET\"," + params);
			assertEquals("1,a;2,b;", rows(get, req));
			assertEquals("GET", server.method);
			assertTrue(server.query.contains("a=1") && server.query.contains("q=x+y"), server.query);
			// The request's session id is passed on as a JSESSIONID cookie.
			assertEquals("JSESSIONID=" + sessionId, server.cookie);

			// With no method in the request config, the parameters go in a POST body.
			JSONSetHandler post = handler("HTTP", "{\"url\":\"" + server.url("/d") + "\"," + params);
			assertEquals("1,a;2,b;", rows(post, req));
			assertEquals("POST", server.method);
			assertTrue(server.body.contains("a=1") && server.body.contains("q=x+y"), server.body);
		}
	}

	@Test
	void takesDocumentFromParameter() throws Exception {
		// For PARAM the url names the request parameter that holds the document; without that
		// parameter there are no rows.
		JSONSetHandler h = handler("PARAM", "{\"url\":\"doc\"}");
		assertEquals("1,a;2,b;", rows(h, request("doc", DOC)));
		assertEquals("", rows(h, request()));
	}

	@Test
	void arrayWithoutObjectsIsNotTheRecordContainer() throws Exception {
		JSONSetHandler h = handler("PARAM", "{\"url\":\"doc\"}");
		// An empty array and an array of strings after items are not taken as the record
		// container; nor is an empty array before items when id is not required.
		assertEquals("1,a;2,b;", rows(h, request("doc", DOC.replace("]}", "],\"alerts\":[],\"codes\":[\"c1\"]}"))));
		h = new JSONSetHandler(JSONSetHandler.configJSONMetaDa("{\"documentSource\":\"PARAM\",\"request\":{\"url\":\"doc\"},"
				+ META.replace("true", "false")));
		assertEquals("1,a;2,b;", rows(h, request("doc", "{\"alerts\":[],\"items\":[{\"id\":1,\"nm\":\"a\"},{\"id\":2,\"nm\":\"b\"}]}")));
	}

	@Test
	void cursorComesBackFromOutsideTheRows() throws Exception {
		JSONSetHandler h = handler("PARAM", "{\"url\":\"doc\"}");
		h.makeDataSet(request("doc", DOC));
		assertFalse(h.previous());
		assertTrue(h.next());
		assertEquals("1", h.getField(1));
		// absolute past the end leaves the cursor after the last row, so previous() lands on row
		// 2.
		assertFalse(h.absolute(5));
		assertTrue(h.previous());
		assertEquals("2", h.getField(1));
	}
}
