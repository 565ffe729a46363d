package com.valtator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Saves posted Nexacro Dataset XML in the folder "nexacro" under the servlet context's temp dir
 * and finds it again. A location is the saved file's name; several names are joined with ','.
 */
public class AIReportNexacro {

	private static final String DIR_NAME = "nexacro";

	private static File getSaveDir(HttpServletRequest request) {
		File tempDir = (File)request.getServletContext().getAttribute("javax.servlet.context.tempdir");
		return new File(tempDir, DIR_NAME);
	}

	/**
	 * Writes xml in UTF-8 to a new file and returns its location.
	 */
	public static String saveDataSet(String dataSetId, String xml, HttpServletRequest request)
			throws IOException {
		File dir = getSaveDir(request);
		dir.mkdirs();
		File file = File.createTempFile("dataset_" + dataSetId + "_", ".xml", dir);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(xml.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return file.getName();
	}

	/**
	 * The saved files that location names, in order. A name that leaves the folder is refused
	 * with IOException.
	 */
	public static File[] getSavedDataSetFiles(String location, HttpServletRequest request)
			throws IOException {
		File dir = getSaveDir(request).getCanonicalFile();
		String[] names = location.split(",");
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(dir, names[i]).getCanonicalFile();
			if (!dir.equals(files[i].getParentFile()))
				throw new IOException("invalid saved data set name: " + names[i]);
		}
		return files;
	}
}
