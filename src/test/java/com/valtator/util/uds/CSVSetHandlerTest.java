/*
 * Runs CSVSetHandler on a local file, on a URL served by TestHttpServer, on text given through
 * AIDataSource, and through its main method. Each case sets the meta info, delimiter, encoding and
 * first line to parse, then reads every row.
 */
package com.valtator.util.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import com.valtator.util.TestHttpServer;

class CSVSetHandlerTest {

	static String rows(CSVSetHandler h, String metaInfo, String delimiter, String encoding, int parsingLine) {
		h.init(metaInfo, delimiter, encoding, parsingLine);
		if (!h.makeDataSet())
			return "makeDataSet failed";
		// The field count is the number of '<' in the meta info: "<N><A><C>" splits into "", "N>",
		// "A>", "C>", so 4 - 1 = 3.
		int cols = metaInfo.split("<").length - 1;
		StringBuilder sb = new StringBuilder();
		while (h.next()) {
			for (int i = 1; i <= cols; i++)
				sb.append(h.getField(i)).append(i < cols ? "," : ";");
		}
		return sb.toString();
	}

	@Test
	void readsALocalFile(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("a.csv"),
				"name,age,city\n\"kim\",30,seoul\nlee,,busan\nbad,line\npark,40,\n");
		assertEquals("kim,30,seoul;lee,null,busan;park,40,null;",
				rows(new CSVSetHandler(1, file.toString(), null, "GET"), "<N><A><C>", "COMMA", "UTF-8", 2));
		Files.writeString(file, "a,b\tc\n");
		// With TAB only tabs split, so "a,b" stays one field.
		assertEquals("a,b,c;", rows(new CSVSetHandler(1, file.toString(), null, "GET"), "<N><A>", "TAB", "UTF-8", 1));
		Files.writeString(file, "한글,1\n", Charset.forName("EUC-KR"));
		assertEquals("한글,1;", rows(new CSVSetHandler(1, file.toString(), null, "GET"), "<NAME><AGE>", "COMMA", "EUC-KR", 1));
		// A missing file makes makeDataSet return false.
		assertEquals("makeDataSet failed",
				rows(new CSVSetHandler(1, dir.resolve("none.csv").toString(), null, "GET"), "<N>", "COMMA", "UTF-8", 1));
	}

	@Test
	void fetchesFromAUrlOncePerRequest() throws Exception {
		try (TestHttpServer server = new TestHttpServer("text/csv", "x,1\r\ny,2\r\n")) {
			MockHttpServletRequest req = new MockHttpServletRequest();
			String url = server.url("/c");
			assertEquals("x,1;y,2;", rows(new CSVSetHandler(2, url, "a=1&b=x y", "GET", req), "<N><V>", "COMMA", "UTF-8", 1));
			assertEquals("GET a=1&b=x+y", server.method + " " + server.query);
			assertEquals("x,1;y,2;", rows(new CSVSetHandler(2, url, "a=1&b=x y", "POST", req), "<N><V>", "COMMA", "UTF-8", 1));
			assertEquals("POST a=1&b=x+y", server.method + " " + server.body);
			assertEquals("y,2;", rows(new CSVSetHandler(2, url, "a=1&b=x y", "GET", req), "<N><V>", "COMMA", "UTF-8", 2));
			assertEquals(2, server.hits);
			// Without a request object the text is fetched again, and the named EUC-KR sets how
			// the query is encoded.
			assertEquals("x,1;y,2;", rows(new CSVSetHandler(2, url, "k=\ud55c", "GET"), "<N><V>", "COMMA", "EUC-KR", 1));
			assertEquals("k=%C7%D1", server.query);
		}
	}

	@Test
	void readsTextThroughAIDataSource() {
		AIDataSource ds = new AIDataSource(AIDataSource.DT_CSV, new String[] { "<N><V>", "COMMA", "UTF-8", "1" }, 2) {
			public boolean init(String[] args) {
				userData = args[0];
				return true;
			}

			public boolean fetchData() {
				return true;
			}
		};
		// init stores the text in userData; the constructor args are the meta info, delimiter,
		// encoding and start line, so the last row is row 2.
		ds.init(new String[] { "x,1\ny,2\n" });
		ds.makeDataSet();
		ds.last();
		assertEquals("2 y 2", ds.getRow() + " " + ds.getField(1) + " " + ds.getField(2));
	}

	@Test
	void mainPrintsTheRows(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("a.csv"), "NAME,AGE\nkim,30\nlee,\n");
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			CSVSetHandler.main(new String[] { "1", file.toString(), "<NAME><AGE>", "COMMA", "UTF-8", "2" });
		} finally {
			System.setOut(out);
		}
		// main prints fields tab-separated and an empty field as nothing; carriage returns are
		// dropped so the check holds on any line separator.
		assertEquals("kim\t30\nlee\t\n", printed.toString().replace("\r", ""));
	}
}
