/*
 * Builds a table of strings from Nexacro-style Dataset XML carried in a request parameter, then
 * lets callers walk it with a cursor. The constructor turns a format string into a
 * column-name-to-slot map and optional fixed column values. makeDataSet fills the table in one of
 * two ways: it uses the posted XML, then saves that XML on the server and stores the saved
 * location in the decoder, or, when asked or when reportMode is anything but HTML, it reads
 * previously saved files. next, previous, absolute and beforeFirst move a 1-based cursor, and
 * getField reads the current row by slot.
 */
package com.valtator.util.uds;

import com.valtator.manager.HttpParameterDecoder;
import com.valtator.util.AIReportNexacro;
import com.valtator.util.AIUtils;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class NexacroDataSetHandler {
	private final String dataSetID;
	private final boolean useServerSavedData; 
	/**
	 * Maps a column name to its 1-based slot in each row array; slot 0 of a row is never filled.
	 */
	private final Map<String, Integer> colIdxMap;
	private final String[] constValues;
	/**
	 * One more than the number of format columns, so rows can be indexed directly by the 1-based
	 * slot numbers.
	 */
	private final int colCount;
	private String[][] dataSet;
	private int rowCount = 0;
	/**
	 * 1-based; 0 means before the first row, and anything above rowCount means past the end.
	 */
	private int currRow = 0;
	private String[] row;
	/**
	 * Holds the id attribute of the last parsed Dataset element, which is used as the save name,
	 * so parsing must come before saving.
	 */
	private String xmlID;
	public NexacroDataSetHandler(String dataSetID, String format,
			            boolean useServerSavedData) {
		this.dataSetID = dataSetID;
		this.useServerSavedData = useServerSavedData;
		// Each "<name>" in format becomes column 1, 2, ... in order, and "<name:value>" also fixes
		// that column to value. For "<a><b:X>", colIdxMap is {a=1, b=2} and constValues is [null,
		// null, "X"]. A repeated name maps to its last position, and rows keep a slot for each
		// position.
		int s = format.indexOf('<', 0);
		int i = 1, e = 0;
		Map constMap = null;
		Map nameIdxMap = new HashMap();
		while (s != -1) {
			s++;
			e = format.indexOf('>', s);
			String id = format.substring(s, e);
			e++;
			int ss = id.indexOf(':', 0);
			if (ss != -1) {
				if (constMap == null) {
					constMap = new HashMap();
				}
				constMap.put(new Integer(i), id.substring(ss+1));
				id = id.substring(0, ss);
			}
			nameIdxMap.put(id, new Integer(i++));
			s = format.indexOf('<', e);
		}
		colCount = i;
		colIdxMap = new HashMap(nameIdxMap.size(), 1f);
		colIdxMap.putAll(nameIdxMap);
		if (constMap == null) {
			constValues = null;
		} else {
			constValues = new String[colCount];
			for (i = 1; i < constValues.length; i++) {
				constValues[i] = (String)constMap.get(new Integer(i));
			}
		}
	}
	public boolean next() {
		// Negative positions left by absolute are clamped to 0. A failed call still advances
		// currRow, so with 3 rows repeated calls leave it at 4, 5 and so on.
		currRow = Math.max(currRow, 0) + 1;
		if (rowCount == 0 || rowCount < currRow) {
			// 데이터 처리가 끝남
			return false;
		}
		row = dataSet[currRow-1];
		return true;
	}
	public boolean absolute(int row) {
		this.currRow = row;
		if (this.currRow <= 0 || this.currRow > rowCount) {
			return false;
		}
		this.row = dataSet[this.currRow-1];
		return true;
	}
	public void beforeFirst() {
		currRow = 0;
	}
	public boolean isAfterLast() {
		if (rowCount <= 0 || currRow <= rowCount) {
			return false;
		}
		return true;
	}
	public boolean previous() {
		// Clamping to rowCount+1 means one call from any position past the end, such as 7 with 3
		// rows, lands on row 3.
		currRow = Math.min(currRow, rowCount + 1) - 1;
		if (rowCount < 1 || currRow < 1) {
			// 데이터 처리가 끝남
			return false;
		}
		row = dataSet[currRow-1];
		return true;
	}
	public String getField(int col) {
		// col is a slot from colIdxMap; a column absent from the XML is stored as null and is read
		// back as the empty string.
		String s = row[col];
		return (s == null)? "" : s;
	}
	public void makeDataSet(HttpServletRequest request) {
		try {
			makeDataSetOrigin(request);
		} catch (Exception e) {
			// Any failure, including a missing decoder or a missing or unparsable parameter,
			// leaves an empty table instead of propagating.
			dataSet = new String[0][];
			rowCount = 0;
		}
	}
	private void makeDataSetOrigin(HttpServletRequest request) throws Exception {
		boolean useServerSavedData = this.useServerSavedData;
		final HttpParameterDecoder decoder = 
			(HttpParameterDecoder)request.getAttribute("paramsDecoder");
		String reportMode = decoder.getParameter("reportMode");
		// A null reportMode keeps the choice made in the constructor.
		if (reportMode != null && !reportMode.equals("HTML")) {
			// HTML이 아니면 서버에 저장된 데이터셋을 사용한다.
			useServerSavedData = true;
		}
		if (useServerSavedData) {
			// nexacro 함수를 이용하여 서버에 저장해두었던 데이터로 부터
			// 데이터셋을 구성한다.
			String param = decoder.getParameter(dataSetID);
			List<String[]> rowList = new LinkedList<String[]>();
			File[] files = AIReportNexacro.getSavedDataSetFiles(param, request);
			// Rows from every returned file go into one list, in array order.
			for (File file : files) {
				String data = AIUtils.readTextFile(file, "UTF-8");
				doDataSetMake(data, rowList);
			}
			dataSet = rowList.toArray(new String[0][]);
			rowList.clear();
		} else {
			// 전송된 데이터로 부터 데이터셋을 구성하고 서버에 저장해둔다. 
			// (서버에 저장된 실제 위치를 파라메타로 저장해둔다)
			String param = decoder.getParameter(dataSetID);
			if (param == null) {
				throw new IllegalArgumentException("None dataSet for id: "+dataSetID);
			}
			dataSet = doDataSetMake(param, null);
			// xmlID has just been set by doDataSetMake, so this call must stay after it.
			param = AIReportNexacro.saveDataSet(xmlID, param, request);
			// Stores the value returned by saveDataSet under dataSetID in the decoder, in place of
			// the posted XML.
			decoder.putParameter(dataSetID, param, this);
		}
		rowCount = dataSet.length;
	}
	private String[][] doDataSetMake(final String xmlStr, List<String[]> rowList)
					throws Exception {
		// When a list is given, rows are appended to it and null is returned; otherwise a new
		// array is returned, which is empty when there are no rows.
		final boolean listGiven = (rowList != null);
		SAXBuilder parser = new SAXBuilder(false);
		// 외부 entity는 읽지 않는다.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = parser.build(new StringReader(xmlStr)).getRootElement();
		final Element datas;
		if ("Dataset".equals(root.getName())) {
			datas = root;
		} else {
			root.setNamespace(null);
			datas = root.getChild("Dataset", null);
			if (datas == null) {
				throw new IllegalStateException("None Dataset element");
			}
		}
		xmlID = datas.getAttributeValue("id");
		// 데이터셋은 "Rows" element를 가진다.
		Element rowsElem = datas.getChild("Rows", null);
		if (rowsElem == null) {
			// 데이터가 없는 경우
			if (listGiven) {
				return null;
			}
			return new String[0][];
		}
		// Rows element는 여러개의 Row element를 가진다.
		final List rowElems = rowsElem.getChildren("Row", null);

		if (rowElems.isEmpty()) {
			// 데이터가 없는 경우
			if (listGiven) {
				return null;
			}
			return new String[0][];
		}
		String[] row;
		if (rowList == null) {
			rowList = new LinkedList<String[]>();
		}
		for (Object obj : rowElems) {
			final Element rowElem = (Element)obj;
			// Row element의 type 속성이 delete 일경우 무시한다
			if ("delete".equals(rowElem.getAttributeValue("type"))) {
				continue;
			}
			row = new String[colCount];
			for (Object o2 : rowElem.getChildren("Col", null)) {
				Element col = (Element)o2;
				String colID = col.getAttributeValue("id");
				// A Col id that the format does not name gives a null Integer here, and unboxing
				// it throws, so makeDataSet leaves an empty table.
				int idx = colIdxMap.get(colID);
				row[idx] = col.getText();
			}
			// Fixed values override the XML; with "<a><b:X>" slot 2 is X in every row.
			if (constValues != null) {
				for (int i = 1; i < colCount; i++) {
					if (constValues[i] != null) {
						row[i] = constValues[i];
					}
				}
			}
			rowList.add(row);
		}
		// 구성이 끝난 xml 조각은 즉시 삭제한다.
		rowsElem.removeContent();
		return (listGiven) ? null : rowList.toArray(new String[0][]);
	}
	public void close() {
		dataSet = null;
	}
}
