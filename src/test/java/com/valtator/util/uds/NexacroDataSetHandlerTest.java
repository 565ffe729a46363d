/*
 * Posts Nexacro Dataset XML in a request parameter, reads rows from NexacroDataSetHandler, and
 * checks that the copy AIReportNexacro saves under the servlet context's temp dir can be read back
 * later by its location.
 */
package com.valtator.util.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import com.valtator.manager.HttpParameterDecoder;

class NexacroDataSetHandlerTest {
	static final String FORMAT = "<id><name><kind:K>";
	static final String XML = "<Root xmlns=\"http://www.nexacroplatform.com/platform/dataset\"><Dataset id=\"ds1\"><Rows>"
			+ "<Row><Col id=\"id\">1</Col><Col id=\"name\">a</Col></Row>"
			+ "<Row type=\"delete\"><Col id=\"id\">2</Col><Col id=\"name\">b</Col></Row>"
			+ "<Row><Col id=\"id\">3</Col><Col id=\"kind\">x</Col></Row></Rows></Dataset></Root>";

	static String rows(NexacroDataSetHandler h, MockHttpServletRequest req) {
		h.makeDataSet(req);
		StringBuilder sb = new StringBuilder();
		while (h.next())
			sb.append(h.getField(1)).append(',').append(h.getField(2)).append(',').append(h.getField(3)).append(';');
		return sb.toString();
	}

	@TempDir
	static File tempDir;

	static MockHttpServletRequest request(String... params) {
		MockServletContext context = new MockServletContext();
		// AIReportNexacro finds its folder through this attribute, so every request here shares
		// the class's temp dir.
		context.setAttribute("javax.servlet.context.tempdir", tempDir);
		MockHttpServletRequest req = new MockHttpServletRequest(context);
		// Map.of takes exactly the two name, value pairs given.
		req.addParameters(Map.of(params[0], params[1], params[2], params[3]));
		req.setAttribute("paramsDecoder", new HttpParameterDecoder(req));
		return req;
	}

	@Test
	void postedDataSetIsSavedAndRebuiltFromTheServer() {
		MockHttpServletRequest req = request("ds", XML, "reportMode", "HTML");
		// The delete row is left out; every row shows K in the third column, even the row whose
		// XML has kind x, and a missing name reads as empty.
		assertEquals("1,a,K;3,,K;", rows(new NexacroDataSetHandler("ds", FORMAT, false), req));
		// The handler replaced "ds" in the decoder with the saved file's location, so later reads
		// of this request see the location instead of XML.
		String location = ((HttpParameterDecoder) req.getAttribute("paramsDecoder")).getParameter("ds");
		assertTrue(new File(tempDir, "nexacro/" + location).isFile(), location);

		assertEquals("1,a,K;3,,K;", rows(new NexacroDataSetHandler("ds", FORMAT, true), req));
		assertEquals("1,a,K;3,,K;", rows(new NexacroDataSetHandler("ds", FORMAT, false),
				request("ds", location, "reportMode", "PDF")));
		// A location starting with "../" leaves the folder and is refused, so there are no rows.
		assertEquals("", rows(new NexacroDataSetHandler("ds", FORMAT, false),
				request("ds", "../" + location, "reportMode", "PDF")));
	}

	@Test
	void repeatedColumnNameTakesItsLastPosition() {
		// The kind value goes to column 4, the last <kind>, so column 1 stays empty and the
		// printed columns show only id and name.
		assertEquals(",1,a;,3,;", rows(new NexacroDataSetHandler("ds", "<kind><id><name><kind>", false),
				request("ds", XML, "reportMode", "HTML")));
	}
}
