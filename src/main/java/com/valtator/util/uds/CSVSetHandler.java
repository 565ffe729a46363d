/*
 * Loads CSV text from a string, a local file or an HTTP endpoint and exposes it as a table with a
 * 1-based row cursor. The caller constructs it with a source kind (0 string, 1 file, 2 URL), calls
 * init with the field layout, delimiter, encoding and first data line, then calls makeDataSet.
 * makeDataSet parses the field list, fetches the text through handleCGI when needed, and parses
 * the lines in handleCsvFile. When a ServletRequest is given, the raw text of a file or URL is
 * kept as a request attribute keyed by getRecycleKeyName. Later handlers with the same key reuse
 * that text instead of reading it again.
 */
package com.valtator.util.uds;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletRequest;

/**
 * <p> CSV File로 부터 읽은 데이터를 관리하고 처리하거나, 
 * URL, URI로 부터 정보를 가져와서 처리하는 클래스 
 */
public class CSVSetHandler {
	
	/* Private variables */
	private int				currRow				= 0;
	private int				rowCount			= 0;
	private int				parsingLine;	
	private int				csvSource;
	private String			reqMethod;
	private String[][]		dataSet;
	private String[]		params;
	private String			param;
	private String[]		values;
	private String			EQ					= "=";
	private String			AMP					= "&";
	private char			NL					= '\n';
	private String			csvFilePath;
	private String			cgiUrl;
	private String			csvString;
	private StringBuffer	body;
	private StringBuffer 	buf;
	private String			separator;
	private boolean			isLocalCsv;
	private String[]		fieldName;
	private String[]		fieldType;
	private String			encoding;
	private int				numOfField;
	private String			path;
	private String 			metaInfo;
	/**
	 * Quote stripping depends on this flag, which the class leaves true.
	 */
	private boolean			hasQuotation		= true;
	private static final String MetaInfoDim = ":";		// FieldName:Type

	/* Request 객체 와 WAS Attribute */
	private ServletRequest	req;

	// parses an already loaded CSV string
	CSVSetHandler(String csvString){
		this.csvString = csvString;
		this.csvSource = 0;		
	}
	
	public CSVSetHandler(int csvSource, String path, String reqParam, String reqMethod) {
		this.param	 = reqParam;
		this.csvSource		= csvSource;
		this.path			= path;
		this.reqMethod	 = reqMethod;
	}
	
	public CSVSetHandler(int csvSource, String path, String reqParam, String reqMethod, ServletRequest req) {
		this(csvSource, path, reqParam, reqMethod) ;
		this.req	 = req;
	}	
	
	public final boolean init(String metaInfo, String delimiter, String encoding, int parsingLine) {
		try {
			// Only "TAB" gives a tab; "COMMA" and any other value give a comma. A null delimiter
			// ends in the catch and returns false.
			if (delimiter.equals("TAB")) {
				separator = "\t";
			}
			else if (delimiter.equals("COMMA")) {
				separator = ",";
			}
			else {
				separator = ",";
			}
			
			this.encoding = encoding;
			this.metaInfo = metaInfo;
			// parsingLine is the 1-based number of the first line to parse, so earlier lines such
			// as a header are skipped.
			this.parsingLine = parsingLine;
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	public final boolean makeDataSet() {
		try {
			/* init */
			int idx2, paramCount = 0;
			StringTokenizer strTokenizer;
			
			/* Local CSV */
			if(csvSource == 1) {
				csvFilePath = path;
			}
			else if(csvSource == 2) {
				// parameter 파싱		
				cgiUrl = path;
				if (param != null) {
					/* count paramater number */
					for (int i = 0;  i < param.length();i++) {
						if (param.charAt(i) == '&') {
							paramCount++;
						}
					}
					paramCount++;
					params = new String[paramCount];
					values = new String[paramCount];
					
					/* split */
					strTokenizer = new StringTokenizer(param, AMP);
					for (int i = 0; i < paramCount; i++) {
						// A pair without '=', or an empty segment such as "a=1&&b=2", throws here,
						// and makeDataSet returns false through the outer catch.
						String temp = strTokenizer.nextToken();
						idx2 = temp.indexOf(EQ);
						params[i]= temp.substring(0, idx2);
						values[i]= temp.substring(idx2 + 1, temp.length());
					}
				}
			}
			else if(csvSource == 0){
				// pass - CSV string already given
			}else{
				return false;
			}
			
			// metaInfo lists fields as "<name>" or "<name:TYPE>". For example, "<id:INT><label>"
			// gives names id and label with types INT and STR; STR is the default when no type is
			// written.
			strTokenizer	= new StringTokenizer(metaInfo, "<");
			numOfField		= strTokenizer.countTokens();
			fieldName		= new String[numOfField];
			fieldType		= new String[numOfField];
			int fCursor		= 0;			
			String temp;
			for (int i = 0; i < numOfField; i++) {
				fCursor			= metaInfo.indexOf("<", fCursor) + 1;
				temp	= metaInfo.substring(fCursor, metaInfo.indexOf(">", fCursor));
				int dim 		= temp.indexOf(MetaInfoDim);
				
				try {
					if (dim == -1) {	// 고객이 FieldType을 쓰지 않은 경우
						// The name is encoded to bytes in the given encoding and rebuilt with the
						// platform default charset.
						fieldName[i]	= new String(temp.getBytes(encoding));
						fieldType[i]	= "STR";		
					}
					else {							
						fieldName[i]	= new String(temp.substring(0, dim).getBytes(encoding));
						fieldType[i]	= temp.substring(dim + 1, temp.length());							
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					rowCount = 0;
					return false;
				}
			}
			
			if (handleDataSet() == false) return false;

			return true;
		}
		catch (Exception e) {
			rowCount = 0;
			return false;
		}
	}
	
	private final boolean handleDataSet() {
		/* Call from CGI	*/
		if (csvSource == 2) {
		    // URL sources first fill csvString over HTTP; after that, every source goes through
		    // the same line parser.
		    if (!handleCGI())
		                    return false;
		}
		return handleCsvFile();
	}	
	
	private final void setCsvFilePath(String csvFilePath) {
		this.csvFilePath = csvFilePath;
	}
	
	private final String getCsvFilePath() {
		return csvFilePath;
	}
	
    /**
     * The cursor methods keep the same 1-based rules as in AIDataSource, with 0 meaning before the
     * first row.
     */
    public final boolean next() {
        currRow = Math.max(currRow, 0) + 1;
        if (rowCount < 1 || currRow > rowCount) {
        	return false;
        }
        return true;
    }
    
    public final boolean isBeforeFirst() {
        if (rowCount > 0 && currRow < 1) {
        	return true;
        }
        else {
        	return false;
        }
    }
    
    public final boolean isAfterLast() {
        if (rowCount > 0 && currRow > rowCount) {
        	return true;
        }
        else {
        	return false;
        }
    }
    
    public final boolean previous() {
        currRow = Math.min(currRow, rowCount + 1) - 1;
        if (rowCount < 1 || currRow < 1)
            return false;
        return true;
    }
    
    public final boolean first() {
        currRow = 1;
        if (rowCount < 1)
            return false;
        return true;
    }
    
    public final boolean last() {
        currRow = rowCount;
        if (rowCount < 1) {
        	return false;
        }
        return true;
    }
    
    public final boolean absolute(int currRow) {
        this.currRow = currRow;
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
    
    public final String getField(int i){
        if (i < 1 || i > numOfField)
            return null;
        // Only the column is range-checked; a cursor outside 1..rowCount throws
        // ArrayIndexOutOfBoundsException.
        return dataSet[currRow - 1][i - 1];
    }
    
    public final void close() {
        dataSet = null;
        // rowCount is kept, so cursor moves still report rows after close.
        params = values = null;
    }        

    private final boolean makeUrlEncodedData() {
        try {
            for (int i = 0; i < params.length; i++) {
                if (i != 0) {
                	body.append(AMP);
                }
                body.append(params[i]);
                body.append(EQ);
                body.append(
                    URLEncoder.encode(values[i], encoding));
            }
            
            // For GET, the encoded pairs move to the query string and body is emptied, so
            // handleCGI sends no body.
            if (reqMethod.equals("GET")) {
                // 데이터가 있다면 문자열 url 뒤에 추가
                cgiUrl += "?" + body.toString();
                body = new StringBuffer();
            }
        }
        catch (Exception e) {
            rowCount = 0;
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    private final boolean handleCGI() {
    	String recycleKey=null;
		// WAS Attribute 에 값이 있는 지 가져옴
		if(req != null) {
			recycleKey = getRecycleKeyName();
			// A cached string under the same key skips the fetch, so within one request each
			// combination of path, parameters and method is fetched at most once.
			csvString = (String) req.getAttribute(recycleKey);
			
			// WAS Cached 된 값이 있으면 fetch 하지 않고 return
			if(csvString != null){ 			
				return true;
			}		
		}
	
		body = new StringBuffer(100);
		buf = new StringBuffer(50000);

        if(params != null) {
            makeUrlEncodedData();
        }
		
        HttpURLConnection  conn = null;
        try {
            conn = (HttpURLConnection) new URL(cgiUrl).openConnection();
            // A non-empty body turns on output, and writing to it makes HttpURLConnection send a
            // POST; otherwise the connection stays a GET.
            if(body.length() != 0) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                // all sent data must be encoded with parameter.encoding
                out.writeBytes(new String(body.toString().getBytes(encoding)));
                out.flush();   
                out.close();
            }

            buf.setLength(0);            
            InputStreamReader isReader             = new InputStreamReader(conn.getInputStream(), encoding);
            BufferedReader reader                 = new BufferedReader(isReader);
            // Lines are rejoined with '\n', whatever line endings the server sent.
            for(String line;(line = reader.readLine())!=null;) {
                buf.append(line);
                buf.append(NL);
            }
            reader.close();
            csvString = buf.toString();
			
			// WAS 에 Metric Data 를 저장함
			if(req != null){
				req.setAttribute(recycleKey, csvString);
			}
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (conn != null) conn.disconnect();
        }

		return true;

	}
	
	private String getRecycleKeyName() {
		// For a file the key is the path alone. For a URL, path, param and method are
		// concatenated, so "/data", "a=1" and "GET" give "/dataa=1GET".
		String keyName = path;

		if(csvSource == 2){
			if(param != null){
				keyName += param;
			}
			keyName += reqMethod;
		}
		return keyName;
	}
	
	private final boolean handleCsvFile() {
		boolean 		returnVal		= true;
		BufferedReader 	br 				= null;
		Vector 			vec 			= new Vector();
		Vector 			record 			= null;
		String 			toBeRecycledKey	= null;
		StringBuffer 	dataBuffer		= null;
	
		try {
			// label/단일 Call 시 	
			if (csvSource == 1) { 
				// WAS Attribute 에 값이 있는 지 가져옴
				if(req != null) {
					toBeRecycledKey = getRecycleKeyName();
					csvString = (String) req.getAttribute(toBeRecycledKey);
					
					// WAS Cached 된 값이 있으면 파일 대신 그 값을 읽음
					if(csvString != null) {			
						br = new BufferedReader(new StringReader(csvString));
					}
				}
				
				if(br == null){
					// The file is read in the init encoding. dataBuffer is created only when a
					// request is present, so that the raw lines can be cached after parsing.
					br = new BufferedReader(new InputStreamReader(new FileInputStream(getCsvFilePath()), encoding));
					
					// Byte 버퍼 얻음
					if(req != null)	dataBuffer = new StringBuffer(20000);
				}
			}
			else if(csvSource == 2 || csvSource == 0){
				br = new BufferedReader(new StringReader(csvString)); 
			}else{
				return false;
			}

			String 	token		= null;
			String	field		= null;
			int 	idx 		= 0;
			int		curParsingLine	= 0;
			while((token = br.readLine()) != null ) {
				// WAS Attribute가 있을 경우 Buffer 저장
				if(dataBuffer != null){
					dataBuffer.append(token);
					dataBuffer.append(NL);
				}
				
				record		= null;
				curParsingLine++;
				
				// A line is kept only from parsingLine on, and only when it has exactly numOfField
				// - 1 separators, counted by the separator's first char. With three fields,
				// "a,b,c" passes, while "a,b" and "a,\"b,c\",d" are dropped.
				if(parsingLine <= curParsingLine &&
					(countSeparator(token, separator.charAt(0)) == numOfField - 1)) {
					record = new Vector();
					for(int i = 0; i < numOfField; i++) {
						
						// field 에 현재 값, token 에 나머지 줄
						idx = token.indexOf(separator);
						if(idx == -1) {
							// The last field takes the rest of the line, and a blank rest becomes
							// null.
							if( token.trim().equals("") ) field = null;
							else field = token;
						}
						else {
							// An empty field between two separators becomes null, not "".
							if(idx == 0) field = null;
							else   field = token.substring(0, idx);
							token = token.substring(idx + 1, token.length());
						}
						
						if ((hasQuotation) && (field != null) && (field.startsWith("\""))) {
							// A field that starts with a quote is trimmed and loses exactly one
							// char at each end, so "\"x\"" becomes x and inner quotes stay.
							field = field.trim();
							field = field.substring(1, field.length() -1); // 앞뒤로 하나씩만 자름
						}
						record.add(field);					
					}
					vec.add(record);
				}
			}
			
			rowCount = vec.size();
			// Rows are copied from the collected records into a rowCount by numOfField array.
			dataSet = new String[rowCount][numOfField];		
			for(int i = 0; i<dataSet.length; i++) {
				record = (Vector) vec.get(i);
				if(record.size() != numOfField) {
					dataSet=copyDataSet(dataSet.length - 1, i);
					vec.remove(i--);				
					record = null;
					rowCount = dataSet.length;
				}
				else {
					for(int j=0; j<numOfField; j++) {
						dataSet[i][j] = (String) record.get(j);
					}
					record = null;
				}
			}

			// WAS 에 Metric Data 를 저장함		
			if(dataBuffer != null) 
				req.setAttribute(toBeRecycledKey, dataBuffer.toString());

		}
		catch(FileNotFoundException ee) {
			ee.printStackTrace();
			returnVal = false;
			rowCount = 0;
		}
		catch(IOException ie) {
			ie.printStackTrace();
			returnVal = false;
			rowCount = 0;
		}
		catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			returnVal = false;
			rowCount = 0;
		}
		finally {
			try {
				if(br != null)  br.close();
			}
			catch(IOException ee) {
				ee.printStackTrace();
				returnVal=false;
				rowCount = 0;
			}
		}
		return returnVal;
	}
	
	private final String[][] copyDataSet(int leng, int nullRow) {
        // Builds a table of leng rows and copies only the first nullRow rows; the later rows keep
        // null fields.
        String[][] newDataSet = new String [leng][numOfField];
		for(int i = 0; i<nullRow; i++)
			for(int j=0; j<numOfField; j++)
				newDataSet[i][j] = dataSet[i][j];
		return newDataSet;
	}
	
	private final int countSeparator(String tokens, char separator){
		int count = 0;
		// Quotes are not considered, so separators inside quoted text count too.
		for(int i=0; i<tokens.length(); i++)
			if (tokens.charAt(i) == separator) count++;
		return count;
	}
	
	/**
	 * Prints each row, its fields separated by a tab. The arguments are csvSource path metaInfo
	 * delimiter encoding parsingLine; csvSource 1 reads a local file, 2 fetches a URL with GET.
	 */
	public static void main(String[] args) {
		CSVSetHandler csv = new CSVSetHandler(Integer.parseInt(args[0]), args[1], null, "GET");
		csv.init(args[2], args[3], args[4], Integer.parseInt(args[5]));
		if (!csv.makeDataSet()) {
			System.err.println("cannot read CSV from " + args[1]);
			System.exit(1);
		}
		while (csv.next()) {
			StringBuffer line = new StringBuffer();
			// main reads numOfField directly because it runs inside the class.
			for (int i = 1; i <= csv.numOfField; i++) {
				if (i > 1) line.append('\t');
				if (csv.getField(i) != null) line.append(csv.getField(i));
			}
			System.out.println(line);
		}
	}
	
	/**
	 * Package-private entry used by AIDataSource.fromUserSet. The args are metaInfo, delimiter,
	 * encoding and parsingLine, and the result is null when init or makeDataSet fails. A
	 * non-numeric args[3] throws NumberFormatException instead.
	 */
	final String[][] getDataSet(String[] args) {
		String[][] dataSet = null;
		if(init(args[0], args[1], args[2], Integer.parseInt(args[3])))
			if(makeDataSet())
				dataSet=this.dataSet;
		return dataSet;
	}
			
}
