package com.velralio.view360.lib.util;

/**
 * One JPEG marker segment. Marker and length are the two big-endian bytes of the file, held as
 * char; the length counts its own two bytes.
 */
public class JpegMarkerSegment {
	private char marker;
	private char length;
	private byte[] data;

	public char getMarker() {
		return marker;
	}

	public void setMarker(char marker) {
		this.marker = marker;
	}

	public char getLength() {
		return length;
	}

	public void setLength(char length) {
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
