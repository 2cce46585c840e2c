/*
 * Wraps stream content in the "stream" and "endstream" keywords.
 */
package com.evderex.genialwriting2.pdf;

public class ZpPdfStream extends ZpPdfEnclosedContent {
	public ZpPdfStream() {
		setBeginKeyword("stream", false, true);
		setEndKeyword("endstream", false, true);
	}
}
