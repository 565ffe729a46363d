/*
 * Sends one HTTP request through HttpURLConnection and returns the response as a String or as a
 * File. A caller builds it with either form parameters or a raw body. It may then change the
 * method, charset, headers and temp directory through the setters, and finally calls run(). run()
 * builds the query or body, sends it, buffers the whole response in memory, undoes gzip or
 * deflate, and picks the result type from the response Content-Type. The fields are only read
 * inside run(), so setters must be called before it.
 */
package com.valtator.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class HttpClient {

	private String url;
	/**
	 * Requests default to POST. Any method other than GET or POST gets no query string and no
	 * body, and the connection keeps its default GET.
	 */
	private String method = POST;
	private Properties params;
	private Properties headers;

	/**
	 * enc is used for URL-encoding parameter values, for the bytes of a POST body and for decoding
	 * text responses.
	 */
	private String enc = DEF_ENC;
	private String content;
	private String contentType = DEF_TYPE;
	private File tmpDir = DEF_DIR;
	
	public static final String GET = "GET";
	public static final String POST = "POST";
	
	private static final String DEF_ENC = "EUC_KR";
	private static final String DEF_TYPE = "application/x-www-form-urlencoded";
	private static final File DEF_DIR = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * DEF_SIZE is the starting buffer capacity of 5 KiB, used when the server sends no
	 * Content-Length.
	 */
	private static final int DEF_SIZE = 5 * 1024;
	private static final byte[] DUMMY_DATA = "dummy".getBytes();
	
	/*
	 * constructors
	 */
	
	public HttpClient(String url, Properties params){
		this.url = url;
		this.params = params;
	}
	
	public HttpClient(String url, String content, String contentType) {
		this.url = url;
		this.content = content;
		this.contentType = contentType;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setEncoding(String enc) {
		this.enc = enc;
	}
	
	public void setHeaders(Properties p) {
		this.headers = p;
	}

	public void setTmpDir(File tmpDir) {
		this.tmpDir = tmpDir;
	}	

	public Object run() throws IOException {
		Object result = null;
		
		StringBuffer sb = null;
		// Only values are URL-encoded; keys go in as given. Order follows the Properties key
		// enumeration, so it is not fixed: for a=1 and b="x y" the string is a=1&b=x+y or
		// b=x+y&a=1.
		if(params != null) {
			sb = new StringBuffer();
			int idx = 0;
	        for(Enumeration en=params.keys();en.hasMoreElements();){
	            String key = (String)en.nextElement();
	            if(idx != 0) {
	                sb.append('&');
	            }
	            sb.append(key);
	            sb.append('=');
	            sb.append(URLEncoder.encode(params.getProperty(key), enc));
	            idx++;
	        }
		}

		// Working on a local copy leaves this.url unchanged, so repeated run() calls do not pile
		// up query strings.
		String url = this.url;
		if(method.equals(GET) && sb != null) {
			url += "?" + sb.toString();
		}
		
        HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();

        // Caller headers are set first, so for POST the Content-Type set below replaces any caller
        // value under that exact name.
        if(headers!=null) {
            Enumeration en = headers.keys();
            while(en.hasMoreElements()) {
                String name = (String)en.nextElement();
                conn.setRequestProperty(name, headers.getProperty(name));
            }
        }
        
        if(method.equals(POST)){
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setUseCaches(false);
            conn.setDoOutput(true);            
            OutputStream sout = conn.getOutputStream();
            // Parameters win over content. With neither, DUMMY_DATA is written so that a POST
            // always carries a body.
            if(sb != null){
                sout.write(sb.toString().getBytes(enc));
            }else if(content != null){
            	sout.write(content.getBytes(enc));
            }else{
            	sout.write(DUMMY_DATA);
            }
            sout.close();
        }
        
        // Any status other than 200, other 2xx codes included, ends the call with
        // IllegalStateException before the body is read.
        int rCode = conn.getResponseCode();
        if(rCode != HttpURLConnection.HTTP_OK)
            throw new IllegalStateException("HttpClient fail; response-code = "+rCode);
        
        ByteArrayOutputStream baos;
        int contentLength = conn.getContentLength();
        if(contentLength != -1)
            baos = new ByteArrayOutputStream(contentLength);
        else
            baos = new ByteArrayOutputStream(DEF_SIZE);
        
        boolean gzipEncoding = false;
        boolean deflateEncoding = false;
        // This local shadows the contentType field, which describes the request body; from here on
        // it holds the response type.
        String contentType = conn.getContentType();
        String contentEnc = conn.getContentEncoding();
        if(contentEnc != null) {
            // Both checks are substring tests, and gzip is checked first below, so it wins if the
            // header names both.
            gzipEncoding = contentEnc.indexOf("gzip")!=-1;
            deflateEncoding = contentEnc.indexOf("deflate")!=-1;
        }
        
        int bufSize = 512;
        byte[] buf = new byte[bufSize];
        InputStream sin = new BufferedInputStream(conn.getInputStream(), bufSize);        
        int len;
        try {
            while((len = sin.read(buf, 0, bufSize)) != -1)
                baos.write(buf, 0, len);
        } finally {
            sin.close();
            conn.disconnect();
        }
        
        InputStream decodeStream = null;
        if(gzipEncoding){
            decodeStream = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray())));
        }else if(deflateEncoding){
            decodeStream = new BufferedInputStream(new InflaterInputStream(new ByteArrayInputStream(baos.toByteArray())));
        }
        
        // The decompressed bytes replace the raw bytes in the same buffer.
        if(decodeStream != null){
            baos.reset();
            while((len = decodeStream.read(buf, 0, bufSize)) !=-1)
                baos.write(buf, 0, len);
            decodeStream.close();
        }
        
        // Any type beginning with "text" is decoded with enc, not with a charset named in the
        // response, and then trimmed.
        if(contentType != null && contentType.startsWith("text")){
            result = new String(baos.toByteArray(), enc).trim();
            
        }else{
        	String attachFileName = null;
            if(contentType != null){
                // The name is everything after "filename=" in the Content-Type header, nine
                // characters on: for "application/octet-stream; filename=r.pdf" it is "r.pdf".
                int idx = contentType.indexOf("filename=");
                if(idx != -1)
                	attachFileName = contentType.substring(idx + 9).trim();
            }
            
            File outFile = null;
            if(attachFileName != null){
            	outFile = new File(tmpDir, attachFileName);
            	// Both paths are made canonical, so a name such as "../x" that resolves outside
            	// tmpDir (or outside the working directory when tmpDir is null) is rejected. The
            	// appended separator stops a sibling folder that shares tmpDir's prefix from
            	// passing.
            	String basePath = (tmpDir != null ? tmpDir : new File("")).getCanonicalPath();
            	if(!basePath.endsWith(File.separator))
            		basePath += File.separator;
            	if(!outFile.getCanonicalPath().startsWith(basePath))
            		throw new IOException("invalid attachment file name: " + attachFileName);
            }else{
                // Without a name, a unique file with the "aireport" prefix and the default ".tmp"
                // suffix is created in tmpDir.
                outFile = File.createTempFile("aireport", null, tmpDir);
            }
            
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                fos.write(baos.toByteArray());
            } finally {
                fos.close();
            }
            
            // The result is a String for text types and a File otherwise, so callers must test its
            // type.
            result = outFile;
        }
        
        return result;
	}
}
