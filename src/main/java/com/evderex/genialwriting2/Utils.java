package com.evderex.genialwriting2;

public class Utils {

	/**
	 * Provide ByteCount String
	 * @param bytes byte count
	 * @return String
	 */
	public static String humanReadableByteCount(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		String pre = "" + ("KMGTPE").charAt(exp - 1);
		return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
	}
}
