/*
 * Turns a JSON document into a scrollable table of string rows, as described by a JSON metadata
 * configuration. JSONMetaData parses that configuration into several parts: a document source, a
 * Request, a boolean path (recordSelector) to the container of records, an optional sub-records
 * array path and one Selector per field. makeDataSet loads the document over HTTP, from a file or
 * from a request parameter, and locates the container with a backtracking search. It then flattens
 * each record object, or each of its sub-records, into a String[] whose slot 0 is unused. The
 * cursor methods then read these rows 1-based, and they find rows only after makeDataSet has
 * filled dataSet.
 */
package com.valtator.util.uds;

import com.valtator.manager.HttpParameterDecoder;
import com.valtator.util.AIUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance holds one loaded row set and its cursor, while metaData is only read.
 */
public class JSONSetHandler {

    /**
     * Number of rows kept by the last load; 0 for an empty document or a failed load.
     */
    private int rowCount=0;
    /**
     * 1-based cursor: 0 is before the first row, values above rowCount are after the last, and
     * previous from 0 can leave it at -1.
     */
    private int currRow=0;
    /**
     * dataSet itself is 0-based, so cursor position n reads dataSet[n-1]; it is slot 0 of each row
     * that stays null.
     */
    private String[][] dataSet; //[0] ostaje prazno
    /**
     * The row under the cursor; it is null until the first successful move, and a move that
     * returns false leaves the previously selected row here.
     */
    private String[] row;
    private final JSONMetaData metaData;


    //================================================================
    
    public JSONSetHandler(JSONMetaData metaData) {
        this.metaData=metaData;
    }

    /**
     * The metadata file is always read as UTF-8; documentEncoding applies only to the loaded
     * document.
     */
    public JSONSetHandler(File jsonMetaDa) throws IOException {
        this.metaData=new JSONMetaData(AIUtils.readTextFile(jsonMetaDa,"UTF-8"));
    }

    
    //----------------------------------------------------------------
    
    public boolean next() {
        // currRow keeps growing past the end, so isAfterLast turns true after the first false from
        // next. From before the first row it moves to the first row.
        currRow=Math.max(currRow,0)+1;
        if (rowCount==0 || rowCount < currRow) return false;
        // The cursor is 1-based and dataSet is 0-based, hence the -1.
        row=dataSet[currRow-1];
        return true;
    }

    /**
     * currRow takes pos even when it is out of range, so absolute(0) followed by next lands on row
     * 1, and absolute(rowCount+1) makes isAfterLast true; row is not changed when false is
     * returned.
     */
    public boolean absolute(int pos) {
        currRow=pos;
        if (currRow<=0 || currRow > rowCount) return false;
        row=dataSet[currRow-1];
        return true;
    }

    public void beforeFirst() {
        currRow=0;
    }

    /**
     * For an empty set this stays false even after next has returned false, because of the
     * rowCount>0 test.
     */
    public boolean isAfterLast() {
        if (rowCount>0 && currRow > rowCount) return true;
        return false;
    }

    public boolean previous() {
        // Starting from 0 this moves currRow to -1; from past the end it moves to the last row.
        currRow=Math.min(currRow,rowCount+1)-1;
        if (rowCount<1 || currRow < 1) return false;
        row=dataSet[currRow-1];
        return true;
    }

    /**
     * pos is 1-based to match the record layout, so valid positions run from 1 to getFieldCount();
     * pos 0 always gives "" because that slot is never filled, and a field whose selector found
     * nothing also reads as "".
     */
    public String getField(int pos) {
        final String field=row[pos];
        return (field==null) ? "" : field;
    }

    public void close() {
        dataSet=null;
    }

    /**
     * Comes from the metadata, so it does not depend on whether a document was loaded.
     */
    public int getFieldCount() {
        return metaData.fields.length;
    }

    
    //----------------------------------------------------------------
    
    public void makeDataSet(final HttpServletRequest req) {
        // Any failure is swallowed and leaves an empty set with rowCount 0, so callers see no rows
        // instead of an exception; this covers the fetch, parsing, a missing decoder and the
        // record search. currRow is not reset here.
        try {
            makeDataSetOrigin(req);
        }catch(Exception e) {
            dataSet=new String[0][];
            rowCount=0;
        }
    }

    /**
     * Loads the document text, parses it as an object or an array according to recordSelector[0],
     * finds where the records live and fills dataSet and rowCount from the rows handleOneRecord
     * builds.
     */
    private void makeDataSetOrigin(final HttpServletRequest req) throws Exception {
        final String docSt;
        if (metaData.docSource==1) {
            docSt=metaData.request.doHttpRequest(metaData.docEncoding,req);
        }else if (metaData.docSource==2) {
            docSt=AIUtils.readTextFile(metaData.request.jsonFile, metaData.docEncoding);
        }else {//==3
            // For PARAM, request.url is the name of a request parameter, read through the
            // HttpParameterDecoder stored under the paramsDecoder attribute.
            docSt=((HttpParameterDecoder)req.getAttribute("paramsDecoder")).getParameterB(metaData.request.url);
        }

        // An empty text gives an empty set without parsing.
        if (docSt.length()==0) {
            rowCount=0;
            dataSet=new String[0][];
            return;
        }

        final List<String[]> rows=new LinkedList<>();

        Object rowsContainer=null;
        if (metaData.recordSelector[0]) {//JSONObject parseResult
            final JSONObject doc=new JSONObject(docSt);
            // A one-entry selector on an object document makes the document itself the only
            // record.
            if (metaData.recordSelector.length==1) {
                handleOneRecord(doc,rows);
            }else {
                rowsContainer=selectRowContainer(doc);
            }
        } else {//JSONArray parseResult
            // An array document always goes through selectRowContainer; with a one-entry selector
            // maxDeepLevel is -1, the loop does not run and the array itself comes back, so its
            // object elements become the records.
            final JSONArray doc=new JSONArray(docSt);
            rowsContainer=selectRowContainer(doc);
        }

        // rowsContainer stays null in the single-record case and when the search finds no
        // container.
        if (rowsContainer!=null) {
            // Only values that are objects count as records; strings, numbers and nested arrays in
            // the container are skipped.
            if (rowsContainer instanceof JSONObject) {
                for (String key : ((JSONObject)rowsContainer).keySet()) {
                    final Object o=((JSONObject)rowsContainer).opt(key);
                    if (o instanceof JSONObject) handleOneRecord((JSONObject)o,rows);
                }
            }else {//JSONArray
                final int len=((JSONArray)rowsContainer).length();
                for (int i=0;i<len;i++) {
                    final Object o=((JSONArray)rowsContainer).opt(i);
                    if (o instanceof JSONObject) handleOneRecord((JSONObject)o,rows);
                }
            }
        }

        rowCount = rows.size();
        // rowCount counts rows kept, not elements scanned.
        dataSet = rows.toArray(new String[rowCount][]);
        rows.clear();
    }

    /**
     * Walks down from the parsed document to the container whose object children are the records.
     * Entry d of recordSelector, for d from 1 to length-2, gives the kind required at depth d:
     * true for an object, false for an array. The last entry is not read here. At each depth the
     * first child of the right kind is taken, and at the deepest level it must also pass
     * hasRecordChild. On a dead end the search returns to the parent and continues with the
     * parent's next child.
     */
    private Object selectRowContainer(final Object doc) {
        // Two entries mean the root itself holds the records, for example ["{}","{}"] on
        // {"a":{...},"b":{...}}.
        if (metaData.recordSelector.length==2) return doc;

        // Example: ["{}","{}","[]","{}"] gives 2, so depth 1 needs an object under the root and
        // depth 2 an array under that object, and that array is returned.
        final int maxDeepLevel=metaData.recordSelector.length-2;

        // One entry per level descended, holding the node and where its scan stopped, so a retry
        // resumes after the child that led to a dead end instead of rescanning from the start.
        final LinkedList<Object> parentStack=new LinkedList<Object>();
        // Non-null only right after backing up; it tells the next scan to resume from the saved
        // position.
        Object parent=null;

        Object currChild=doc;
        for(int deepLevel=1;deepLevel<=maxDeepLevel;deepLevel++) {
            boolean found=false; //ispitivanje da li pod trazeni oblik
            if (currChild instanceof JSONObject) {
                final Iterator<String> itr;
                if (parent==null) {
                    itr=((JSONObject)currChild).keys();
                }else {
                    // The same iterator that was pushed, so keys already tried are not tried
                    // again.
                    itr=((ParentObj)parent).itr;
                }
                while(itr.hasNext()) {
                    final Object o=((JSONObject)currChild).opt(itr.next());
                    if (metaData.recordSelector[deepLevel]) {
                        if (o instanceof JSONObject) found=true;
                    }else {
                        if (o instanceof JSONArray) found=true;
                    }
                    // At the deepest level a child of the right kind must also be able to produce
                    // rows.
                    if (found && deepLevel==maxDeepLevel) found=hasRecordChild(o);
                    if (found) {
                        // The iterator pushed is the live, partly consumed one, which is what
                        // makes resuming possible.
                        parentStack.add(new ParentObj((JSONObject)currChild,itr));
                        parent=null;
                        currChild=o; //pod trazeni oblik
                        break;
                    }
                }
            }else {
                final int startIdx;
                if (parent==null) {
                    startIdx=0;
                }else {
                    startIdx=((ParentArr)parent).nextIdx;
                }
                final JSONArray arr=(JSONArray)currChild;
                final int len=arr.length();
                for(int i=startIdx;i<len;i++) {
                    final Object o=arr.opt(i);
                    if (metaData.recordSelector[deepLevel]) {
                        if (o instanceof JSONObject) found=true;
                    }else {
                        if (o instanceof JSONArray) found=true;
                    }
                    if (found && deepLevel==maxDeepLevel) found=hasRecordChild(o);
                    if (found) {
                        // i+1 so that a later resume starts after this element.
                        parentStack.add(new ParentArr(arr,i+1));
                        parent=null;
                        currChild=o; //pod trazeni oblik
                        break;
                    }
                }
            }
            // When depth 1 runs out of children, the search gives up and the load ends with no
            // rows.
            if (!found) {//vracanje nazad
                parent=parentStack.removeLast();
                if (parent==null || deepLevel<=1) return null;
                if (parent instanceof ParentObj) {
                    currChild=((ParentObj)parent).obj;
                }else {
                    currChild=((ParentArr)parent).arr;
                }
                // Together with the loop's ++, this repeats the parent's depth; for example, a
                // dead end at depth 2 pops the root's entry, sets currChild to the root and
                // rescans depth 1 from the saved position.
                deepLevel-=2;
            }
        }
        // After the last level, currChild is the container found at depth maxDeepLevel.
        return currChild;
    }


    //vraca true ako za podadjeni node postoji dovoljna informacija da generise jedan ili vise redova.
    private boolean hasRecordChild(final Object o) {
        // With a sub-records selector, a child object qualifies only if its sub-records array is
        // present. Otherwise it qualifies when any one required field resolves, or when no field
        // is required. handleOneRecord instead drops a record that lacks any required field, so a
        // container that passes here can still yield no rows.
        final boolean hasSubArray=(metaData.subRecordsArraySelector!=null);
        final int fieldsCount=metaData.fields.length;
        // Once the first required field is seen this stays false for later children, since every
        // child is checked against the same field list.
        boolean allFieldsNotRequired=true;
        if (o instanceof JSONObject) {
            for (String key : ((JSONObject)o).keySet()) {
                final Object val=((JSONObject)o).opt(key);
                if (val instanceof JSONObject) {
                    if (hasSubArray) {
                        if (metaData.subRecordsArraySelector.selectSubRecordsArray((JSONObject)val)!=null) return true;
                    }else {
                        //inace barem jedno obavezno polje mora imati vrednost
                        boolean hasRequireFieldValue=false;
                        for (int i=0;i<fieldsCount;i++) {
                            if (metaData.fields[i].required) {
                                allFieldsNotRequired=false;
                                if (metaData.fields[i].selector.select((JSONObject)val)!=null) {
                                    hasRequireFieldValue=true;
                                    break;
                                }
                            }
                        }
                        if (hasRequireFieldValue || allFieldsNotRequired) return true;
                    }
                }
            }
        }else {
            // selectRowContainer passes only a JSONObject or a JSONArray, so anything that is not
            // an object is handled as an array whose elements are the candidates.
            final JSONArray arr=(JSONArray)o;
            final int len=arr.length();
            for (int a=0;a<len;a++) {
                final Object val=arr.opt(a);
                if (val instanceof JSONObject) {
                    if (hasSubArray) {
                        if (metaData.subRecordsArraySelector.selectSubRecordsArray((JSONObject)val)!=null) return true;
                    }else {
                        //inace barem jedno obavezno polje mora imati vrednost
                        boolean hasRequireFieldValue=false;
                        for (int i=0;i<fieldsCount;i++) {
                            if (metaData.fields[i].required) {
                                allFieldsNotRequired=false;
                                if (metaData.fields[i].selector.select((JSONObject)val)!=null) {
                                    hasRequireFieldValue=true;
                                    break;
                                }
                            }
                        }
                        if (hasRequireFieldValue || allFieldsNotRequired) return true;
                    }
                }
            }
        }
        // No object child, or none with a value for a required field: no rows.
        return false;
    }



    /**
     * Appends the rows that one record object yields. Without a sub-records selector this is one
     * flat row; otherwise it is one row per usable sub-record, each carrying the parent's non-sub
     * fields. Example: with field id (parent) and q (subField) and sub-records path lines,
     * {"id":"7","lines":[{"q":"1"},{"q":"2"}]} gives [null,"7","1"] and [null,"7","2"].
     */
    private void handleOneRecord(final JSONObject src,final List<String[]> rows) {
        final int fieldsCount=metaData.fields.length;
        // Field i is stored at i+1, matching the 1-based getField.
        final String record[]=new String[fieldsCount+1]; //pozicija 0 ostaje prazna

        if (metaData.subRecordsArraySelector==null) {//ravno
            for(int i=0;i<fieldsCount;i++) {
                final String v=metaData.fields[i].selector.select(src);
                // A required field that resolves to null drops the whole record and adds nothing.
                if (v==null && metaData.fields[i].required) {
                    return;
                }
                record[i+1]=v;
            }
            rows.add(record);
        }else {//ima decu
            for(int i=0;i<fieldsCount;i++) {
                // Only parent-level fields are read here; subfields are filled per sub-record
                // below.
                if (metaData.fields[i].subField==false) {
                    final String v=metaData.fields[i].selector.select(src);
                    if (v==null && metaData.fields[i].required) {
                        return;
                    }
                    record[i+1]=v;
                }
            }
            final JSONArray subRecordsArray=metaData.subRecordsArraySelector.selectSubRecordsArray(src);
            if (subRecordsArray==null) {//ako nema dece dodaje sam zapis
                // The subField slots stay null and read back as "".
                rows.add(record);
            }else {
                int recordsAdded=0;
                nextSubRecord:
                for (int i=0;i<subRecordsArray.length();i++) {
                    final JSONObject subrecord=subRecordsArray.optJSONObject(i);
                    if (subrecord!=null) {
                        // Each sub-record gets its own array, with the parent's values copied in,
                        // so rows share no storage.
                        final String child[]=new String[fieldsCount+1];
                        for(int f=0;f<fieldsCount;f++) {
                            if (metaData.fields[f].subField) {
                                final String v=metaData.fields[f].selector.select(subrecord);
                                if (v==null && metaData.fields[f].required) {
                                    // A missing required subfield skips only this sub-record; the
                                    // others still produce rows.
                                    continue nextSubRecord;
                                }
                                child[f+1]=v;
                            }else {
                                child[f+1]=record[f+1];
                            }
                        }
                        rows.add(child);
                        recordsAdded++;
                    }
                }
                // If no sub-record produced a row, the parent record is kept alone. This covers an
                // empty array, no object elements, or every sub-record skipped. A record that
                // passes its parent-level checks therefore always adds at least one row.
                if (recordsAdded==0) rows.add(record);
            }
        }
    }

    
    //----------------------------------------------------------------
    
    public static JSONMetaData configJSONMetaDa(final String jsonsource) throws UnsupportedEncodingException {
        // JSONMetaData's constructor is private, so other classes build metadata through this and
        // pass it to JSONSetHandler(JSONMetaData).
        return new JSONMetaData(jsonsource);
    }



    
    //================================================================
    
    public static class JSONMetaData {
        private final int docSource; //1==HTTP(s) / 2==FILE / 3==PARAM
        private final String docEncoding;

        private final Request request;
        private final Selector subRecordsArraySelector;
        private final FieldMeta[] fields;

        /**
         * true where the configured entry is the string "{}", false for anything else, including
         * "[]" and non-string entries.
         */
        private final boolean[] recordSelector;

        /**
         * Throws IllegalArgumentException when request, recordMetaData or fields is missing.
         */
        private JSONMetaData(final String jsonsource) throws UnsupportedEncodingException {
            final JSONObject recordMetaData=new JSONObject(jsonsource);
            // A missing or unknown documentSource falls back to HTTP.
            final String docSource=recordMetaData.optString("documentSource");
            if ("HTTP".equals(docSource)) {
                this.docSource=1;
            }else if ("FILE".equals(docSource)) {
                this.docSource=2;
            }else if ("PARAM".equals(docSource)) {
                this.docSource=3;
            }else {
                this.docSource=1;
            }
            this.docEncoding=recordMetaData.optString("documentEncoding","UTF-8");


            // The resolved source is passed on so Request reads only the keys that source uses.
            this.request=new Request(recordMetaData.optJSONObject("request"),this.docSource);

            final JSONArray rowSelectorArray=recordMetaData.optJSONArray("recordSelector");
            recordSelector=new boolean[rowSelectorArray.length()];
            for (int i=0;i<recordSelector.length;i++) {
                recordSelector[i]="{}".equals(rowSelectorArray.opt(i));
            }

            final JSONObject root=recordMetaData.optJSONObject("recordMetaData");
            if (root==null) throw new IllegalArgumentException("None <recordMetaData> object definition");

            // This must be built before the fields, because each subField FieldMeta uses its path
            // length to cut the prefix off its own selector.
            final JSONArray subRecordsArraySelector=root.optJSONArray("subRecordsArraySelector");
            if (subRecordsArraySelector==null) {
                this.subRecordsArraySelector=null;
            }else {
                // Built in sub-records mode, so its last entry is read as an array name with its
                // two-character suffix removed.
                this.subRecordsArraySelector=new Selector(subRecordsArraySelector,true,false,null);
            }


            final JSONArray fields=root.optJSONArray("fields");
            if (fields==null) throw new IllegalArgumentException("None <fields> array definition");
            this.fields=new FieldMeta[fields.length()];
            for(int i=0;i<this.fields.length;i++) {
                this.fields[i]=new FieldMeta(fields.optJSONObject(i),this.subRecordsArraySelector);
            }
        }
    }
    
    
    
    //================================================================
    
    private static class Selector {
        /**
         * Set only for a one-entry plain selector; select then reads that key directly, and names
         * and types stay null.
         */
        private String propName;

        private String[] names;
        private int[] types;//1=prop
                            //2=arr (obavezno na poslednjem mestu)
                            //3={} (objekat)
                            //4=[] (array)
        private int objectIdx;
        /**
         * Index of the final step; objectIdx is the array index used when that step has type 2.
         */
        private int lastIdx;

        //3 razlicita nacina parsiranja: (root) / (sub) / (subfield)
        private Selector(final JSONArray selector,final boolean subRecordsArraySelector, final boolean isSubField,final Selector subRecordsArraySelectorParent) {
            // A subfield selector drops as many leading entries as the sub-records path has, plus
            // one more, so the rest resolves against each sub-record; for example, with path
            // ["lines[]"] a three-entry subfield selector keeps only its last entry. The
            // configuration's JSONArray is changed in place.
            if (isSubField) {
                final int idxCount=subRecordsArraySelectorParent.names.length+1;
                for (int s=0;s<idxCount;s++) selector.remove(0);
            }
            final int len=selector.length();
            // A single entry in a plain selector is a bare property name.
            if (len==1 && !subRecordsArraySelector) {//ima samo prop
                this.propName=selector.getString(0);
                return;
            }

            lastIdx=len-1;
            names=new String[len];
            types=new int[len];
            for (int i=0;i<len;i++) {
                final String name=selector.getString(i);
                if (i==lastIdx) {
                    if (subRecordsArraySelector) {
                        //mora biti poslednje mesto i takodje mora zavrsiti "[]" 
                        names[i]=name.substring(0,name.length()-2);
                    }else {
                        // Here len is at least 2. After an object step the last entry is a
                        // property name; after an array step it is a decimal index, so
                        // ["phones[]","0"] reads element 0 of phones, and a non-numeric entry
                        // throws NumberFormatException.
                        if (types[i-1]==3) {
                            this.names[i]=name;
                            this.types[i]=1;
                        }else {
                            this.objectIdx=Integer.parseInt(name,10);
                            this.types[i]=2;
                        }
                    }
                    continue;
                }
                
                if (name.endsWith("{}")) {//uvek ima jos da ide
                    this.names[i]=name.substring(0,name.length()-2);
                    this.types[i]=3;
                }else if(name.endsWith("[]")) {
                    this.names[i]=name.substring(0,name.length()-2);
                    this.types[i]=4;
                }else {//ne zavrsava se sa '{}',ni '[]' i nije poslednje
                    throw new IllegalArgumentException("Illegal Selector expression");
                }
            }
        }

        /**
         * Returns the value as a string, or null when any step is missing or of the wrong kind;
         * optString with a null default gives null for a missing key or a JSON null.
         */
        private String select(final JSONObject parent) {
            if (propName!=null) return parent.optString(propName,null);
            JSONObject obj=parent;
            JSONArray arr=null;
            for(int i=0;i<=lastIdx;i++) {
                if (i==lastIdx) {
                    if (types[i]==1) return obj.optString(names[i],null);
                    // Reached only after an array step, as the constructor sets type 2 only in
                    // that case.
                    return arr.optString(objectIdx,null);
                }else if (types[i]==3) {
                    obj=obj.optJSONObject(names[i]);
                    if (obj==null) return null;
                }else {
                    arr=obj.optJSONArray(names[i]);
                    if (arr==null) return null;
                }
            }
            return null;
        }


        /**
         * Every step before the last is followed as an object whatever its suffix, and the last
         * must name an array; null from any step means the record has no sub-records.
         */
        private JSONArray selectSubRecordsArray(final JSONObject parent) {
            JSONObject obj=parent;
            for(int i=0;i<=lastIdx;i++) {
                if (i==lastIdx) {
                    return obj.optJSONArray(names[i]);
                }
                obj=obj.optJSONObject(names[i]);
                if (obj==null) return null;
            }
            return null;
        }
    }


    //================================================================
    
    private static class FieldMeta {
        private final String name;
        private final boolean required;
        private final Selector selector;
        private final boolean subField;

        private FieldMeta(final JSONObject recordMetaData,final Selector subRecordsArraySelector) {
            // name and selector are read with getString and getJSONArray, so a missing one throws
            // and aborts the metadata; required and subField default to false.
            this.name=recordMetaData.getString("name");
            this.required=recordMetaData.optBoolean("required",false);
            this.subField=recordMetaData.optBoolean("subField",false);
            this.selector=new Selector(recordMetaData.getJSONArray("selector"),false,this.subField,subRecordsArraySelector);
        }
    }
    
    //============================================================
    
    private static class Request {
        /**
         * Holds the HTTP address, the file path or the parameter name, depending on the source.
         */
        private final String url;
        private final File jsonFile;

        private final int paramLen;
        /**
         * stParams[i]==null marks parameter i as dynamic, and its names are then in dyParams[i].
         */
        private final String[] stParams;//[name=value]
        private final String[][] dyParams;//[parameterName, sourceParam]
        private final String uriEncoding;
        private final String method;

        Request(final JSONObject request,final int docSource) throws UnsupportedEncodingException {
            if (request==null) throw new IllegalArgumentException("None <request> object definition");
            this.url=request.getString("url");
            if (docSource==1) {//HTTP
                this.jsonFile=null;
                // Defaults to POST; doHttpRequest sends parameters only for GET and POST.
                this.method=request.optString("method","POST");
                this.uriEncoding=request.optString("uriEncoding","UTF-8");
                final JSONObject params=request.optJSONObject("parameters");
                if (params==null || params.length()==0) {
                    this.paramLen=0;
                    this.stParams=null;
                    this.dyParams=null;
                }else {
                    this.paramLen=params.length();
                    this.stParams=new String[this.paramLen];
                    this.dyParams=new String[this.paramLen][2];
                    final Iterator<String> itr=params.keys();
                    for (int i=0;i<this.paramLen;i++) {
                        final String name=itr.next();
                        final String value=params.getString(name);
                        // A value starting with '^' is dynamic, and its first and last characters
                        // are cut, so "^userId^" makes userId the source parameter.
                        if (!value.isEmpty() && value.charAt(0)=='^') {//dinamicki
                            this.dyParams[i]=new String[]{name,value.substring(1,value.length()-1)};
                        }else {
                            // Static values are URL-encoded once here, while the name is used as
                            // configured.
                            this.stParams[i]=name+'='+URLEncoder.encode(value,this.uriEncoding);
                        }
                    }
                }
            }else {
                // paramLen -1 marks a source that does not use HTTP parameters.
                this.paramLen=-1;
                this.stParams=null;
                this.dyParams=null;
                this.uriEncoding=null;
                this.method=null;
                if (docSource==2) {
                    this.jsonFile=new File(url);
                }else {//3==PARAM
                    this.jsonFile=null;
                }
            }
        }

        /**
         * Builds the parameter string and sends it as a query string for GET or as a form body for
         * POST. Returns the whole response body decoded with docEncoding. Any other method gets no
         * parameters and no body.
         */
        private String doHttpRequest(final String docEncoding,final HttpServletRequest req) throws IOException {
            String params=null;
            if (paramLen>0) {
                // Dynamic values are read on each call from the decoder stored under the
                // paramsDecoder attribute.
                final HttpParameterDecoder paramsDecoder=(HttpParameterDecoder)req.getAttribute("paramsDecoder");
                final StringBuilder sb=new StringBuilder(128);
                for (int i=0;i<paramLen;i++) {
                    // Separators go only between parameters, giving for example a=1&b=2.
                    if (i>0) sb.append('&');
                    if (stParams[i]==null) {//dinamicki param
                        final String value=paramsDecoder.getParameterB(dyParams[i][1]);
                        sb.append(dyParams[i][0]).append('=');
                        sb.append(URLEncoder.encode(value,this.uriEncoding));
                    }else {
                        sb.append(stParams[i]);
                    }
                }
                params=sb.toString();
            }

            String url=this.url;
            if ("GET".equals(this.method) && params!=null) {
                url=this.url+'?'+params;
            }

            HttpURLConnection conn=null;
            BufferedInputStream in=null;
            try {
                conn=(HttpURLConnection)(new URL(url).openConnection());
                // getSession(false) creates no session; if one exists, its id is sent as a
                // JSESSIONID cookie.
                final HttpSession sn=req.getSession(false);
                if (sn!=null) conn.addRequestProperty("Cookie", "JSESSIONID="+sn.getId());
                if ("POST".equals(this.method)) {
                    // POST always writes a body, which is empty when there are no parameters.
                    if (params==null) params="";
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    //Posting
                    final OutputStream os=conn.getOutputStream();
                    // Values are percent-encoded, and names are written as configured.
                    os.write(params.getBytes("US-ASCII"));
                    os.flush();
                    os.close();
                }

                // For an HTTP error status this throws IOException, which makeDataSet turns into
                // an empty set.
                final InputStream is=conn.getInputStream();
                int contentLength=conn.getContentLength();
                // The length is -1 when unknown, and it only sets the initial capacity, which
                // grows as needed.
                if (contentLength<=0) contentLength=8192;
                final ByteArrayOutputStream bos=new ByteArrayOutputStream(contentLength);
                final byte[] bf=new byte[4096];
                in=new BufferedInputStream(is,8192);
                int len;
                while((len=in.read(bf,0,bf.length))!=-1) {
                    bos.write(bf,0,len);
                }
                // Decoded with documentEncoding, not with any charset the response declares.
                return bos.toString(docEncoding);
            }finally {
                // Close errors are ignored so they cannot replace the result or an exception
                // already thrown.
                if (in!=null) try{in.close();}catch(IOException e){}
                if (conn!=null) conn.disconnect();
            }
        }
    }
    
    //================================================================
    
    private static class ParentObj {
        /**
         * Saved scan state of an object level: the object and its live key iterator.
         */
        private final JSONObject obj;
        private final Iterator<String> itr;
        private ParentObj(JSONObject obj,Iterator<String> itr) {this.obj=obj;this.itr=itr;}
    }
    
    private static class ParentArr {
        /**
         * Saved scan state of an array level: the array and the index of the next element to try.
         */
        private final JSONArray arr;
        private final int nextIdx;
        private ParentArr(JSONArray arr,int nextIdx) {this.arr=arr;this.nextIdx=nextIdx;}
    }
}
