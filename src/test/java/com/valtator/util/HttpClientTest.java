/*
 * Exercises HttpClient against a local TestHttpServer: each test changes the server's reply fields
 * between runs, then checks what the client sent and what run() returned. Text replies come back
 * as trimmed strings, and other content types come back as files in the client's temp dir.
 */
package com.valtator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {

	static Properties params() {
		Properties p = new Properties();
		p.setProperty("a", "x y");
		return p;
	}

	@Test
	void sendsParametersAndReadsText() throws Exception {
		// The reply "  hello \n" comes back as "hello", so text is trimmed; with no method set,
		// the parameters go in a POST body with the space encoded as '+'.
		try (TestHttpServer server = new TestHttpServer("text/plain", "  hello \n")) {
			assertEquals("hello", new HttpClient(server.url("/p"), params()).run());
			assertEquals("POST a=x+y", server.method + " " + server.body);

			HttpClient get = new HttpClient(server.url("/g"), params());
			get.setMethod(HttpClient.GET);
			get.run();
			assertEquals("GET a=x+y", server.method + " " + server.query);

			Properties korean = new Properties();
			// No encoding is given to HttpClient here, yet the expected escape is the one the
			// handler tests expect when they name EUC-KR.
			korean.setProperty("a", "\ud55c");
			new HttpClient(server.url("/k"), korean).run();
			assertEquals("a=%C7%D1", server.body);

			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write("unzipped".getBytes());
			}
			// The server reads its fields on each request, so the next reply is gzipped with a
			// Content-Encoding header, and run() must unzip it.
			server.reply = zipped.toByteArray();
			server.contentEncoding = "gzip";
			assertEquals("unzipped", new HttpClient(server.url("/z"), params()).run());
		}
	}

	@Test
	void savesOtherRepliesAsFiles(@TempDir Path dir) throws Exception {
		// A filename= part of the content type names the saved file in the temp dir; without one,
		// a temp file starting with "aireport" is made there.
		try (TestHttpServer server = new TestHttpServer("application/pdf; filename=a.pdf", "PDF")) {
			HttpClient client = new HttpClient(server.url("/f"), null);
			client.setTmpDir(dir.toFile());
			assertEquals(dir.resolve("a.pdf").toFile(), client.run());
			assertEquals("PDF", Files.readString(dir.resolve("a.pdf")));

			server.contentType = "application/octet-stream";
			File temp = (File) client.run();
			assertTrue(temp.getName().startsWith("aireport") && temp.getParentFile().equals(dir.toFile()), temp.toString());

			// A file name that climbs out of the temp dir with ".." throws IOException, and a 404
			// status throws IllegalStateException.
			server.contentType = "application/pdf; filename=../x";
			assertThrows(IOException.class, client::run);

			server.status = 404;
			assertThrows(IllegalStateException.class, client::run);
		}
	}
}
