/*
 * Abstract base for a row cursor over a two-dimensional string table. A subclass supplies init and
 * fetchData and puts its raw data into one of the protected fields. makeDataSet then converts that
 * data into dataSet according to dataSetType and sets rowCount. After that, next, previous,
 * absolute and the other moves step a 1-based cursor that getField reads. Until makeDataSet
 * succeeds, rowCount stays 0 and every move returns false.
 */
package com.valtator.util.uds;

import java.util.ArrayList;
import java.util.Vector;

/**
 * <p> UDS를 구성하기 위해 사용하는 Abstract Database이다.
 */
public abstract class AIDataSource {
		
	protected String[][]	dataSet;
	protected Vector		userVector;
	protected String		userData;
	protected ArrayList		arrayList;
	protected String[]		args;
	protected Object[]		obj;
	protected int			dataSetType;
	private String[]		params;
	private int				rowCount	= 0;
	protected int			colCount;
	/**
	 * currRow 0 means before the first row, and rowCount + 1 means after the last.
	 */
	private int				currRow		= 0;
	
	/** Type of data to process */
	public static final int DT_STR_ARR	= 0x1;
	public static final int DT_VECTOR	= 0x2;
	public static final int DT_CSV		= 0x3;
	public static final int DT_XML		= 0x4;
	public static final int DT_ARR_LIST	= 0x5;	
	
	public AIDataSource(int dataSetType, String[] params, int colCount) {
		this.dataSetType = dataSetType;
		this.params = params;
		this.colCount = colCount;
	}
	
	public AIDataSource(int dataSetType, String[] params, int colCount, Object[] obj) {
		this.dataSetType = dataSetType;
		this.params = params;
		this.colCount = colCount;
		this.obj = obj;
	}
	
	public abstract boolean init(String[] args);	// initialize
	
	/**
	 * The two-argument init only stores its arguments and always returns true.
	 */
	public boolean init(String[] args, Object[] obj) {
		this.args = args;
		this.obj = obj;
		return true;
	}
	
	public abstract boolean fetchData();			// get data object
	
	public final boolean makeDataSet(){
		boolean isSuccess = false;
		// An unknown dataSetType leaves the result false. DT_XML and DT_CSV share fromUserSet,
		// which tells them apart.
		switch(dataSetType) {
			case DT_STR_ARR : isSuccess = fromDefSet();break;
			case DT_VECTOR 	: isSuccess = fromVector();break;
			case DT_XML		: isSuccess = fromUserSet();break;
			case DT_CSV		: isSuccess = fromUserSet();break;
			case DT_ARR_LIST : isSuccess = fromArrayList();break;
		}
		return isSuccess;
	}
	
    public final boolean next() {
        // A negative cursor is treated as 0 before stepping, so next after absolute(-5) lands on
        // row 1.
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
        // The cursor is first capped at rowCount + 1, so previous from past the end lands on the
        // last row.
        currRow = Math.min(currRow, rowCount + 1) - 1;
        if (rowCount < 1 || currRow < 1) {
        	return false;
        }
        return true;
    }
    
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
        try {
            // Both indices are 1-based, and a cursor or column out of range gives null rather than
            // an exception.
            return dataSet[currRow - 1][i - 1];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
    
    public final void close() {
        dataSet = null;
    }        
	
	private final boolean fromDefSet(){
		// DT_STR_ARR expects the subclass to have filled dataSet itself; only its length is taken.
		if (dataSet == null) return false;
		rowCount = dataSet.length;
		return true;
	}
	
	private final boolean fromVector(){
		if (userVector == null) return false;
		
		int totArrSize = userVector.size();
		// The vector is a flat list read row by row, so its size must be a multiple of colCount.
		// With colCount 3, 6 items give 2 rows, while 7 items give false with rowCount 0. A
		// colCount of 0 throws ArithmeticException here.
		rowCount = totArrSize / colCount;
				
		if (rowCount * colCount != totArrSize) {
			rowCount = 0;
			return false;
		}
		
		dataSet = new String[rowCount][colCount];
		String[] curRow;
		int dpoint = 0;
		
		for (int i = 0; i < rowCount; i++) {
			curRow = new String[colCount];
			for (int j = 0; j < colCount; j++) {
				curRow[j] = (String)userVector.elementAt(dpoint++);
			}
			dataSet[i] = curRow;
		}
		
		// The source vector is emptied and dropped once copied, so a second makeDataSet call
		// returns false.
		userVector.removeAllElements();
		userVector = null;
		return true;
	}
	
	private final boolean fromArrayList(){
		if (arrayList == null) return false;
		
		int totArrSize = arrayList.size();
		// Uses the same flat layout and the same multiple-of-colCount rule as fromVector.
		rowCount = totArrSize / colCount;
				
		if (rowCount * colCount != totArrSize) {
			rowCount = 0;
			return false;
		}
		
		dataSet = new String[rowCount][colCount];
		String[] curRow;
		int dpoint = 0;
		
		for (int i = 0; i < rowCount; i++) {
			curRow = new String[colCount];
			for (int j = 0; j < colCount; j++) {
				curRow[j] = (String)arrayList.get(dpoint++);
			}
			dataSet[i] = curRow;
		}
		
		arrayList.clear();
		arrayList = null;
		return true;
	}
	
	private final boolean fromUserSet(){
		if (userData == null) return false;
		// For CSV, params must hold metaInfo, delimiter, encoding and parsing line, the four
		// values CSVSetHandler.getDataSet reads.
		if (dataSetType == DT_CSV)
			dataSet = new CSVSetHandler(userData).getDataSet(params);
		else if (dataSetType == DT_XML)
			dataSet = new XMLSetHandler(userData).getDataSet(params);
		// userData is dropped whether or not parsing succeeded.
		userData = null;
		
		if (dataSet == null) return false;
		rowCount = dataSet.length;
		return true;
	}
}
