package com.valtator.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AIUtils {

	/**
	 * Reads the whole file as a String in the given encoding.
	 */
	public static String readTextFile(File file, String encoding) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), encoding);
	}
}
