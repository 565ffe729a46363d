/*
 * Runs XMLSetHandler on XML given as text, read from a file or fetched from a URL, with record
 * paths and field specs in the meta info, and checks the rows it makes. A field spec is a path
 * with @ for an attribute; a leading ! lets a record lack that field, while a record lacking a
 * field without it is dropped.
 */
package com.valtator.util.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import com.valtator.util.TestHttpServer;

class XMLSetHandlerTest {
	static final String ORDERS = "<orders><order no=\"A\"><cust>kim</cust><items><item id=\"i1\"><price>10</price></item></items></order>"
			+ "<order no=\"B\"><items><item id=\"i2\"><price>20</price></item></items></order>"
			+ "<order no=\"C\"><cust>park</cust><items><item id=\"i4\"><price>40</price></item></items></order></orders>";
	static final String RECS = "<list><rec id=\"1\"><x attr=\"p\">t</x><a><b>n1</b></a><opt>o</opt></rec>"
			+ "<rec id=\"2\"><x attr=\"q\"/><a><b>n2</b></a></rec><rec id=\"3\"><x attr=\"r\"/></rec></list>";

	static String rows(XMLSetHandler h, String dataSetNode, String recordNode, String metaInfo) {
		if (!h.init(dataSetNode, recordNode, metaInfo))
			return "init failed";
		if (!h.makeDataSet())
			return "makeDataSet failed";
		// The field count is the number of '>' pieces: "<@no><cust>" gives 2, since split drops
		// the empty tail.
		int cols = metaInfo.split(">").length;
		StringBuilder sb = new StringBuilder();
		while (h.next()) {
			for (int i = 1; i <= cols; i++)
				sb.append(h.getField(i)).append(i < cols ? "," : ";");
		}
		return sb.toString();
	}

	static String rows(String xml, String dataSetNode, String recordNode, String metaInfo) {
		return rows(new XMLSetHandler(0, xml, null, null), dataSetNode, recordNode, metaInfo);
	}

	@Test
	void subRecordsOfADroppedRecordStayDropped() {
		// Order B has no cust and is dropped, and its item i2 with it; each remaining item gives
		// one row carrying its order's fields.
		assertEquals("A,kim,i1,10;C,park,i4,40;",
				rows(ORDERS, "orders", "order items/item", "<@no><cust><items/item@id><items/item/price>"));
		// Removes the items of orders B and C, so C keeps its row only through the ! fields, which
		// read null.
		String noItems = ORDERS.replaceAll("<items><item id=\"i[24]\">.*?</items>", "");
		assertEquals("A,kim,i1,10;C,park,null,null;",
				rows(noItems, "orders", "order items/item", "<@no><cust><!items/item@id><!items/item/price>"));
	}

	@Test
	void readsRecordsThroughAIDataSource() {
		AIDataSource ds = new AIDataSource(AIDataSource.DT_XML, new String[] { "list", "rec", "<@id><a/b>" }, 2) {
			public boolean init(String[] args) {
				userData = args[0];
				return true;
			}

			public boolean fetchData() {
				return true;
			}
		};
		ds.init(new String[] { RECS });
		ds.makeDataSet();
		ds.last();
		// Record 3 has no a/b and is dropped, so the last row is record 2.
		assertEquals("2 n2", ds.getRow() + " " + ds.getField(2));
	}

	@Test
	void readsFieldsFromAFile(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("recs.xml"), RECS);
		// Record 2 has no opt, read as null, and record 3, lacking a/b, is left out; a missing
		// file makes init fail.
		assertEquals("1,p,n1,o;2,q,n2,null;",
				rows(new XMLSetHandler(1, file.toString(), null, null), "list", "rec", "<@id><x@attr><a/b><!opt>"));
		assertEquals("init failed",
				rows(new XMLSetHandler(1, dir.resolve("none.xml").toString(), null, null), "list", "rec", "<@id>"));
	}

	@Test
	void fetchesFromAUrlOncePerRequest() throws Exception {
		try (TestHttpServer server = new TestHttpServer("text/xml", RECS)) {
			MockHttpServletRequest req = new MockHttpServletRequest();
			String url = server.url("/x");
			assertEquals("1;2;3;", rows(new XMLSetHandler(2, url, "q=a b&n=1", "GET", null, req), "list", "rec", "<@id>"));
			assertEquals("GET q=a+b&n=1", server.method + " " + server.query);
			assertEquals("1;2;3;", rows(new XMLSetHandler(2, url, "q=a b&n=1", "POST", null, req), "list", "rec", "<@id>"));
			assertEquals("POST q=a+b&n=1", server.method + " " + server.body);
			// The third call reuses the text fetched for the same request, as hits shows; an empty
			// x element reads as "".
			assertEquals("1,t;2,;3,;", rows(new XMLSetHandler(2, url, "q=a b&n=1", "GET", null, req), "list", "rec", "<@id><x>"));
			assertEquals(2, server.hits);
			// The fifth argument names EUC-KR for encoding the query; with no request object the
			// text is fetched again.
			assertEquals("1;2;3;", rows(new XMLSetHandler(2, url, "k=\ud55c", "GET", "EUC-KR"), "list", "rec", "<@id>"));
			assertEquals("k=%C7%D1", server.query);
		}
	}

	@Test
	void findsRecordsAnywhereAndByNamespacePrefix() {
		// "@ALL" finds rec elements at any depth; a prefixed record name matches only elements
		// with that prefix.
		assertEquals("1;2;3;", rows("<root><g1><rec id=\"1\"/><rec id=\"2\"/></g1><g2><s><rec id=\"3\"/></s></g2></root>",
				"@ALL", "rec", "<@id>"));
		assertEquals("1;2;", rows("<ds xmlns:p=\"urn:p\"><p:rec id=\"1\"/><rec id=\"x\"/><p:rec id=\"2\"/></ds>",
				"ds", "p:rec", "<@id>"));
		// makeDataSet before init returns false.
		assertFalse(new XMLSetHandler(0, "<a/>", null, null).makeDataSet());
	}
}
