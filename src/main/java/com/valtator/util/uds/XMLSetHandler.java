/*
 * Loads an XML document from a file path, from an HTTP GET or POST, or from the XML text itself,
 * and flattens chosen record elements into a string table read through a cursor. init fetches and
 * parses the document, or reuses a root element already stored on the servlet request under a key
 * built from the source; it must run before makeDataSet. makeDataSet finds the record elements
 * from a data-set node name and a record node name, turns a field description into per-column
 * element paths and attribute names, and keeps one row per record, or one row per sub-record when
 * a sub-record path is given. getDataSet runs both steps in order.
 */
package com.valtator.util.uds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLSetHandler {
	private static final Pattern splitter = Pattern.compile("/");

	private String[][] dataSet;
	private Element root; // xml 문서의 루트 element
	private int rowCount = 0;
	private int colCount;
	private int currRow = 0;
	/**
	 * 0 means url holds the XML text, 1 a file path and 2 an HTTP address; any other value makes
	 * init fail unless a cached root exists.
	 */
	private int xmlSource;
	private String url;
	private String param;
	private String reqMethod;
	/**
	 * Charset used to decode the fetched stream and to URL-encode parameters; when it is null, the
	 * parser reads raw bytes and the encoder uses the platform default.
	 */
	private String encoding = "EUC_KR";
	/**
	 * When set, parsed roots are stored on this request and reused from it.
	 */
	private ServletRequest req;
	private String dataSetNode;
	private String recordNode;
	private String metaInfo;
	/**
	 * These hold the per-column results of parsing metaInfo, indexed from 0. optionField marks '!'
	 * fields, nodeTree holds the element path below the record, and attrNames holds the attribute
	 * read at the end of that path. A null fieldNames entry means the value comes from the record
	 * element itself.
	 */
	private boolean[] optionField;
	private String[] fieldNames;
	private String[] fieldTypes;
	private String[] attrNames;
	private String[][] nodeTree;

	/**
	 * Treats url as the XML text.
	 */
	XMLSetHandler(String url) {
		this.url = url;
		xmlSource = 0;
	}

	public XMLSetHandler(int xmlSource, String url, String param,
			String reqMethod) {
		this.xmlSource = xmlSource;
		this.url = url; 
		this.param = param;
		this.reqMethod = reqMethod;
	}

	public XMLSetHandler(int xmlSource, String url, String param,
			String reqMethod, String encoding) {
		this(xmlSource, url, param, reqMethod);
		this.encoding = encoding;
	}

	public XMLSetHandler(int xmlSource, String url, String param,
			String reqMethod, String encoding, ServletRequest req) {
		this(xmlSource, url, param, reqMethod, encoding);
		this.req = req;
	}

	public final boolean init(String dataSetNode, String recordNode, String metaInfo) {
		this.dataSetNode = dataSetNode;
		this.recordNode = recordNode;
		this.metaInfo = metaInfo;
		String recycleKey = null;
		// The cache is checked before any I/O, so a second init with the same key returns true
		// without reading the source again.
		if (req != null) {
			// request에 이전과 동일한 xml document가 저장되 있는지 검사
			recycleKey = getRecycleKeyName();
			root = (Element) req.getAttribute(recycleKey);
			if (root != null) {
				return true;
			}
		}
		BufferedReader reader = null;
		InputStream inStream = null;
		HttpURLConnection conn = null;
		if (xmlSource == 1) {
			// 데이터 source가 file이면 url을 path로 간주하고 연결을 시도한다.
			try {
				inStream = new FileInputStream(url);
			} catch (FileNotFoundException fe) {
				return false;
			}
		} else if (xmlSource == 2) {
			// 데이터 source가 url이면 해당 url로 연결한다.
			boolean doPost = reqMethod.equals("POST");
			// Locals, so that a second init sends the same request again.
			String url = this.url;
			String param = this.param;
			if (param != null) {
				// If encodeParams returns null because a pair is malformed, the request is sent
				// with no parameters at all.
				param = encodeParams(param);
				if (!doPost && param != null) {
					url += "?" + param;
				}
			}
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				if (doPost && param != null) {
					conn.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
					conn.setUseCaches(false);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					final OutputStream outStream = conn.getOutputStream();
					outStream.write(param.getBytes());
					outStream.flush();
					outStream.close();
				}
				inStream = conn.getInputStream();
			} catch (Exception ee) {
				return false;
			}
		}
		try {
			final SAXBuilder parser = new SAXBuilder(false);
			// 외부 entity는 읽지 않는다.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc;
			if (inStream != null) {
				// Reading through a Reader makes this charset override any encoding declared in
				// the XML.
				if (encoding != null) {
					reader = new BufferedReader(new InputStreamReader(
							inStream, encoding));
					doc = parser.build(reader);
				} else {
					doc = parser.build(inStream);
				}
			} else if (xmlSource == 0) {
				// parameter로 사용된 문자열자체가 xml 문서자체라면
				doc = parser.build(new StringReader(url));
			} else {
				return false;
			}
			root = doc.getRootElement();
			if (req != null) {
				// Only successful parses are stored, so a failed load is tried again on the next
				// init.
				req.setAttribute(recycleKey, root);
			}
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
	}

	// url 과 param 으로 부터 유일한 name을 만들고,
	// 이전에 적재한 문서가 없다면 request에 적재된다.
	private String getRecycleKeyName() {
		// For url "svc", param "a=1" and method "GET" the key is "svca=1GET"; for file and literal
		// sources the key is url alone.
		String key = url;
		if (xmlSource == 2) {
			if (param != null) {
				key += param;
			}
			key += reqMethod;
		}
		return key;
	}

	public final boolean makeDataSet() {
		if (root == null) {
			return false;
		}
		boolean bundle = true;
		ArrayList records = null;
		int recordSize = -1;
		Element dataSet = null;

		String tagPrefix = null;
		String tagName = null;
		boolean isSubRecordSet = false;
		String subRecord = null;
		String[] subRecordTree = null;

		// A space splits recordNode into the record name and a sub-record path: "row sub/item"
		// gives record "row" and subRecordTree ["sub", "item"]. recordNode keeps the shortened
		// name for any later call.
		int p = recordNode.indexOf(' ');
		if (p != -1) {
			subRecord = recordNode.substring(p + 1);
			recordNode = recordNode.substring(0, p);
			if (subRecord.indexOf('/') == -1) {
				subRecordTree = new String[] { subRecord };
			} else {
				subRecordTree = splitter.split(subRecord, 0);
			}
			isSubRecordSet = true;
		}
		// A prefixed name such as "ns:row" is later looked up as "row" in the namespace that the
		// record's parent binds to "ns".
		p = recordNode.indexOf(':');
		if (p != -1) {
			tagPrefix = recordNode.substring(0, p);
			tagName = recordNode.substring(p + 1);
		}
		try {
			String name = root.getQualifiedName();
			// Names are compared as qualified names, prefix included.
			if (name.equals(dataSetNode)) {
				// xml문서의 root 자체가 dataSetNode인 경우
				dataSet = root;
			} else {
				// "@ALL" collects records from anywhere in the tree instead of under one data-set
				// node.
				if (dataSetNode.equals("@ALL")) {
					// dataSetNode가 @ALL 이면 recodeNode만 찾으면 되므로
					if (recordNode.equals(name)) {
						dataSet = root;
						// Setting dataSetNode to the root name makes it equal recordNode, so the
						// inner search below is skipped.
						dataSetNode = name;
					} else {
						bundle = false;
						records = new ArrayList();
						searchRecordNode(root.getChildren(), records);
						recordSize = records.size();
					}
				} else {
					// 주어진 dataSetNode를 찾아본다.
					dataSet = searchNode(root.getChildren(), dataSetNode);
				}
			}
			if (bundle && (dataSet == null)) {
				// recodeSet을 찾지 못했다면 끝
				return false;
			}
			if (!dataSetNode.equals(recordNode) && bundle) {
				// dataSetNode 와 recodeNode가 다른 경우는 단일 dataSet이
				// boundle일 경우만 해당되므로.
				// recodeSet node 밑에서 recodeNode를 찾아본다.
				dataSet = searchNode(dataSet.getChildren(), recordNode);
			}
			if ((bundle && dataSet == null) || (!bundle && recordSize == 0)) {
				// sub node까지 찾아보았는데도 못찾았다면
				// 더이상 볼게 없다.
				return false;
			}
			final List recordElems;
			if (bundle) {
				// Every same-named sibling of the first record found becomes a record, so the
				// search only has to locate one of them.
				if (!dataSet.isRootElement()) {
					Element parent = (Element) dataSet.getParent();
					if (tagPrefix == null) {
						recordElems = parent.getChildren(recordNode);
					} else {
						recordElems = parent.getChildren(tagName, parent
								.getNamespace(tagPrefix));
					}
				} else {
					// root 자체가 record인 경우
					recordElems = new ArrayList(1);
					recordElems.add(dataSet);
				}
			} else {
				// searchRecordNode yields at most one element per sibling list, so expanding each
				// element to all of its same-named siblings adds each record once.
				recordElems = new LinkedList();
				for (int i = 0; i < recordSize; i++) {
					dataSet = (Element) records.get(i);
					Element parent = (Element) dataSet.getParent();
					List children;
					if (tagPrefix == null) {
						children = parent.getChildren(recordNode);
					} else {
						children = parent.getChildren(tagName, parent
								.getNamespace(tagPrefix));
					}
					recordElems.addAll(children);
				}
			}
			// 위 코드 흐름에 따라 makeDataSet에서는 여기서 부터 모든 결과가
			// record sets이 된다.
			StringTokenizer tokens = new StringTokenizer(metaInfo, ">");
			colCount = tokens.countTokens();
			fieldNames = new String[colCount];
			fieldTypes = new String[colCount];
			attrNames = new String[colCount];
			optionField = new boolean[colCount];
			nodeTree = new String[colCount][];
			int pp;
			int s, ss;
			String temp;
			final ArrayList listTemp = new ArrayList(5);
			boolean[] rsEnable = null;
			int subLen = -1;
			if (isSubRecordSet) {
				// subrecodeSet의 대상이 되는 field를 검출해 낸다.
				rsEnable = new boolean[colCount];
				subLen = subRecord.length();
			}
			for (int j = 0; j < colCount; j++) {
				temp = tokens.nextToken();
				// Drops the leading '<' that each token keeps after splitting on '>'.
				temp = temp.substring(1);
				if (temp.charAt(0) == '!') {
					optionField[j] = true;
					temp = temp.substring(1);
				}
				fieldTypes[j] = "STR";
				fieldNames[j] = temp;
				pp = fieldNames[j].indexOf(":");
				if (pp != -1) {
					// rowSet에 type 정보가 있는경우
					fieldTypes[j] = fieldNames[j].substring(pp + 1);
					fieldNames[j] = fieldNames[j].substring(0, pp);
				}
				// Fields under the sub-record path become relative to each sub-record node. With
				// subRecord "sub/item", "sub/item/qty" becomes "/qty", "sub/item@no" becomes
				// "@no", and "sub/item" itself becomes the node's text.
				if (isSubRecordSet) {
					if (fieldNames[j].startsWith(subRecord)) {
						if (subLen < fieldNames[j].length()) {
							char ch = fieldNames[j].charAt(subLen);
							if (ch == '/' || ch == '@') {
								fieldNames[j] = fieldNames[j].substring(subLen);
								rsEnable[j] = true;
							}
						} else {
							// subRecord 자체가 글자인 경우.
							fieldNames[j] = "#TEXT";
							rsEnable[j] = true;
						}
					}
				}
				s = 0;
				ss = 0;
				listTemp.clear();
				// Empty segments, such as the one before a leading '/', are skipped, so "/qty"
				// yields nodeTree ["qty"].
				while ((s = fieldNames[j].indexOf('/', s)) != -1) {
					if (ss < s) {
						temp = fieldNames[j].substring(ss, s);
						listTemp.add(temp);
					}
					ss = s + 1;
					s++;
				}
				if (ss != 0) {
					temp = fieldNames[j].substring(ss);
					listTemp.add(temp);
					// nodeTree는 시작 depth부터 마지막 depth까지 tag 이름들이
					// 순서대로 적재된다.
					final int snodes = listTemp.size();
					nodeTree[j] = new String[snodes];
					for (int i = 0; i < snodes; i++) {
						nodeTree[j][i] = (String) listTemp.get(i);
					}
					int p1 = nodeTree[j][snodes - 1].indexOf('@');
					if (p1 != -1) {
						attrNames[j] = nodeTree[j][snodes - 1].substring(p1 + 1);
						nodeTree[j][snodes - 1] = nodeTree[j][snodes - 1].substring(0, p1);
					}
				} else if (fieldNames[j].charAt(0) == '@') {
					attrNames[j] = fieldNames[j].substring(1);
					fieldNames[j] = null;
				} else if (fieldNames[j].equals("#TEXT")) {
					fieldNames[j] = null;
				} else {
					int p1 = fieldNames[j].indexOf('@');
					if (p1 != -1) {
						attrNames[j] = fieldNames[j].substring(p1 + 1);
						fieldNames[j] = fieldNames[j].substring(0, p1);
					}
					nodeTree[j] = new String[1];
					nodeTree[j][0] = fieldNames[j];
				}
			}// end of for
			final List rList = new LinkedList();
			Element record;
			String[] row = null;
			Element child;
			int rr = 0;
			int missing;
			boolean required;
			for (Object obj : recordElems) {
				// dataSet을 구성하는 각 record nodes들의 자식들 중 filedTree의
				// 첫번째 노드명과 같은 child를 찾고,
				// 다시 그 하위에서 두번째 노드명과 같은 node의 child를 찾는다. 이 과정을
				// field tree가 끝날때까지 반복한다.
				// tree 구조상 결국엔 leaf node가 검출된다. 각 record node의 최하위 field node가 될
				// 것.
				record = (Element) obj;
				row = new String[colCount];
				// 값이 없는 선택 field의 수
				missing = 0;
				for (int i = 0; i < colCount; i++) {
					// Sub-record columns are filled per sub-record, in composeRecord.
					if (isSubRecordSet && rsEnable[i]) {
						continue;
					}
					child = record;
					if (fieldNames[i] != null) {
						for (int v = 0; v < nodeTree[i].length; v++) {
							// getChild takes the first child of that name in no namespace, so only
							// one branch is followed at each level.
							child = child.getChild(nodeTree[i][v]);
							if (child == null) {
								break;
							}
						}
					}
					// A missing element or attribute drops the whole record unless the field is
					// optional; optional gaps are counted in missing.
					if (child == null) {
						if (optionField[i]) {
							missing++;
							continue;
						}
						row = null;
						break;
					}
					if (attrNames[i] == null) {
						row[i] = child.getText();
					} else {
						row[i] = child.getAttributeValue(attrNames[i]);
					}
					if (row[i] == null) {
						if (optionField[i]) {
							missing++;
							continue;
						}
						row = null;
						break;
					}
				}
				if (isSubRecordSet && row != null) {
					final List childList = searchSubRecordNodeList(record,
							subRecordTree);
					// With no sub-records, the row is kept only if every sub-record column is
					// optional and at least one column has a value; those columns stay null.
					if (childList == null) {
						// sub record가 없으면 sub record field가 모두 선택 field일 때만 채택한다.
						required = false;
						for (int i = 0; i < colCount; i++) {
							if (rsEnable[i]) {
								if (!optionField[i]) {
									required = true;
									break;
								}
								missing++;
							}
						}
						if (!required && missing < colCount) {
							rr++;
							rList.add(row);
						}
					} else {
						// Each sub-record gives its own row, which repeats the record's column
						// values.
						for (Object obj2 : childList) {
							String[] row2 = composeRecord((Element) obj2, row,
									missing, rsEnable);
							if (row2 != null) {
								rr++;
								rList.add(row2);
							}
						}
					}
				} else if (row != null && missing < colCount) {
					rr++;
					rList.add(row);
				}
			}// end of for row.
			rowCount = rr;
			// With no rows, the dataSet field keeps whatever it held before.
			if (rowCount == 0) {
				return true;
			}
			this.dataSet = (String[][]) rList.toArray(new String[rowCount][]);
			return true;
		} catch (Exception exx) {
			rowCount = 0;
		}
		return false;
	}

	// sub record node로 부터 sub record field들을 채워 record를 구성한다.
	private String[] composeRecord(Element subNode, String[] row, int missing,
			boolean[] rsEnable) {
		// missing arrives holding the record's count of absent optional columns and grows by one
		// for each absent optional sub column. The row is rejected if any required sub column is
		// absent or if all colCount columns are absent.
		String[] row2 = new String[colCount];
		Element child;
		for (int i = 0; i < colCount; i++) {
			if (!rsEnable[i]) {
				row2[i] = row[i];
			} else {
				child = subNode;
				if (fieldNames[i] != null) {
					for (int v = 0; v < nodeTree[i].length; v++) {
						child = child.getChild(nodeTree[i][v]);
						if (child == null) {
							break;
						}
					}
				}
				if (child == null) {
					if (!optionField[i]) {
						return null;
					}
					missing++;
				} else {
					if (attrNames[i] == null) {
						row2[i] = child.getText();
					} else {
						row2[i] = child.getAttributeValue(attrNames[i]);
					}
					if (row2[i] == null) {
						if (!optionField[i]) {
							return null;
						}
						missing++;
					}
				}
			}
		}
		if (missing < colCount) {
			return row2;
		}
		return null;
	}

	private List<Element> searchSubRecordNodeList(Element curNode,
			String[] nodeTree) {
		// Follows the first child for each name except the last, then returns every child with the
		// last name, or null when a step fails or nothing matches; for ["sub", "item"] that is all
		// item children of the record's first sub child.
		Element child = curNode;
		final int len = nodeTree.length;
		if (len > 1) {
			for (int v = 0; v < len - 1; v++) {
				child = child.getChild(nodeTree[v]);
				if (child == null) {
					return null;
				}
			}
		}
		final List childList = child.getChildren(nodeTree[len - 1]);
		if (childList.isEmpty()) {
			return null;
		}
		return childList;
	}

	private void searchRecordNode(List nodes, ArrayList list) {
		// Searches depth-first. In each sibling list only the first element named recordNode is
		// kept and its subtree is not searched, while every non-matching sibling is searched
		// recursively.
		boolean doIt = true;
		final int size = nodes.size();
		for (int i = 0; i < size; i++) {
			Element node = (Element) nodes.get(i);
			if (node.getQualifiedName().equals(recordNode)) {
				if (doIt) {
					list.add(node);
					doIt = false;
				}
			} else {
				final List children = node.getChildren();
				if (!children.isEmpty()) {
					searchRecordNode(children, list); // recursive call.
				}
			}
		}
	}

	// 너비 우선(BFS)으로 노드를 검사한다.
	private Element searchNode(List nodes, String nodeName) {
		Element node;
		final int size = nodes.size();
		List children;
		// Collects the whole next level, so the first match in document order at the shallowest
		// depth wins.
		final ArrayList value = new ArrayList();
		for (int i = 0; i < size; i++) {
			node = (Element) nodes.get(i);
			if (node.getQualifiedName().equals(nodeName)) {
				return node;
			}
			children = node.getChildren();
			if (children.isEmpty()) {
				continue;
			}
			for (Object o : children) {
				value.add(o);
			}
		}
		if (value.isEmpty()) {
			return null;
		}
		// 다음 depth의 자식들에서 다시 찾는다.
		return searchNode(value, nodeName);
	}

	/**
	 * Splits on '&' and URL-encodes only the values, in encoding (the platform default charset
	 * when it is null): "q=a b&n=1" becomes "q=a+b&n=1". A pair without '=' throws, and the result
	 * is null.
	 */
	private String encodeParams(String paramStr) {
		try {
			StringBuffer retval = new StringBuffer(paramStr.length() * 2);
			StringTokenizer tk = new StringTokenizer(paramStr, "&");
			int count = 0;
			int s = 0;
			String param;
			String name;
			String value;
			// StringTokenizer skips empty pieces, so "a=1&&b=2" is sent as "a=1&b=2".
			while (tk.hasMoreTokens()) {
				param = tk.nextToken();
				s = param.indexOf('=');
				name = param.substring(0, s);
				value = param.substring(s + 1);
				if (count != 0) {
					retval.append('&');
				}
				retval.append(name);
				retval.append('=');
				retval.append((encoding == null) ? URLEncoder.encode(value) : URLEncoder.encode(value, encoding));
				count++;
			}
			return retval.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * first and last only move the cursor, and their result tells only whether any row exists.
	 */
	public final boolean first() {
		currRow = 1;
		if (rowCount < 1) {
			return false;
		}
		return true;
	}

	public final boolean last() {
		currRow = rowCount;
		if (rowCount < 1) {
			return false;
		}
		return true;
	}

	public final boolean next() {
		// Negative positions left by absolute are clamped to 0; with 3 rows, repeated failed calls
		// still move currRow to 4, 5 and so on, and previous clamps it back.
		currRow = Math.max(currRow, 0) + 1;
		if (rowCount < 1 || rowCount < currRow) {
			// 데이터 처리가 끝남
			return false;
		}
		return true;
	}

	/**
	 * True only when rows exist and the cursor is at 0 or below.
	 */
	public final boolean isBeforeFirst() {
		if (rowCount <= 0 || currRow >= 1) {
			return false;
		}
		return true;
	}

	public final boolean isAfterLast() {
		if (rowCount <= 0 || currRow <= rowCount) {
			return false;
		}
		return true;
	}

	public final boolean previous() {
		currRow = Math.min(currRow, rowCount + 1) - 1;
		if (rowCount < 1 || currRow < 1) {
			// 데이터 처리가 끝남
			return false;
		}
		return true;
	}

	public final boolean absolute(int row) {
		this.currRow = row;
		if (this.currRow <= 0 || this.currRow > rowCount) {
			return false;
		}
		return true;
	}

	public final void beforeFirst() {
		currRow = 0;
	}

	public final int getRow() {
		return currRow;
	}

	public final String getField(int index) {
		try {
			// Both the cursor and the index are 1-based; a position outside the table gives null
			// instead of throwing.
			return dataSet[currRow - 1][index - 1];
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return null;
		}
	}

	final String[][] getDataSet(String[] args) {
		// args holds dataSetNode, recordNode and metaInfo in that order; null means loading or
		// building failed.
		if (init(args[0], args[1], args[2])) {
			if (makeDataSet()) {
				return dataSet;
			}
		}
		return null;
	}

	public final void close() {
		dataSet = null;
	}
}
