/*
 * Reads a JPEG file into its marker segments, takes panorama values out of an XMP segment, and
 * writes the file back with a new XMP segment. The constructor walks the segments from SOI up to
 * and including SOS. It parses any segment starting with the XMP signature into the xmp field,
 * keeps every other segment in jpegMarkerSegments, and stores the bytes after the SOS header in
 * imageData. writeXMP drops earlier XMP segments, builds a padded APP1 segment through
 * XMPGPanoSirializer, and saves SOI, the APP1 segments, the other segments and then imageData.
 */
package com.velralio.view360.lib.util;

import android.util.Log;

import com.velralio.view360.lib.entity.Xmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility class for reading/writing a XMP metadata in a JPEG image file.
 */
public class XMPUtil {
	private List<JpegMarkerSegment> jpegMarkerSegments;
	private byte[] imageData;
	private Xmp xmp = null;

	/**
	 * The XMP payload is fixed at 4096 bytes: 32 lines, each made of 127 spaces from
	 * PADDING_FORMAT plus a line feed, 128 bytes per line.
	 */
	private final int SPACE_PADDING = 4096;
	private final int SPACE_LINE_LENGTH = 128;
	private final String PADDING_FORMAT = "%1$127s";
	private final byte CODE_LF = 0x0A;
	/**
	 * Markers and lengths are handled as big-endian 16-bit chars, matching
	 * DataInputStream.readChar and DataOutputStream.writeChar.
	 */
	private static final char SOI = (char) 0xFFD8;
	private static final char APP1 = (char) 0xFFE1; // for XMP metadata
	private static final char SOS = (char) 0xFFDA;
	/**
	 * Segment data that begins with these bytes, including the trailing NUL, is treated as XMP by
	 * isXMP.
	 */
	private static final String XMP_SIGNATURE = "http://ns.adobe.com/xap/1.0/\0";

	/**
	 * Returns an equirectangular XMP data.
	 *
	 * @return equirectangular XMP data
	 */
	public Xmp getXmp() {
		// Null until the constructor has parsed an XMP segment; when several are found, the last
		// one replaces the earlier ones.
		return xmp;
	}

	/**
	 * Creates a equirectangular XMP data from a JPEG image file.
	 *
	 * @param jpegSrc
	 *            a JPEG image file
	 * @throws IOException
	 */
	public XMPUtil(File jpegSrc) throws IOException {
		this.jpegMarkerSegments = new ArrayList<JpegMarkerSegment>();
		try {
			// A null file makes jpegMarkerSegmentRead return null, so the list ends up null rather
			// than empty; read errors propagate to the caller.
			this.jpegMarkerSegments = jpegMarkerSegmentRead(jpegSrc);
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Saves this XMP data to a file.
	 *
	 * @param dst
	 * @throws IOException
	 */
	private void saveXMPJpegFile(File dst) throws IOException {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));
			out.writeChar(SOI);
			// APP1 segments go first, right after SOI. The XMP segment that createXMPGPanoMetadata
			// appends to the end of the list is therefore written before the other segments
			// wherever it sits in the list.
			for (JpegMarkerSegment jpegMarker : jpegMarkerSegments) {
				if (jpegMarker.getMarker() == XMPUtil.APP1) {
					out.writeChar(jpegMarker.getMarker());
					out.writeChar(jpegMarker.getLength());
					// The stored length counts its own two bytes, so only length minus two data
					// bytes are written; for the built XMP segment that is 0x1002 minus 2, the
					// full 4096-byte pad.
					out.write(jpegMarker.getData(), 0, jpegMarker.getLength() - 2);
				}
			}
			// The remaining segments keep their read order. SOS is last in the list because
			// reading stops there, so it is written directly before the image data.
			for (JpegMarkerSegment jpegMarker : jpegMarkerSegments) {
				if (jpegMarker.getMarker() != APP1) {
					out.writeChar(jpegMarker.getMarker());
					out.writeChar(jpegMarker.getLength());
					out.write(jpegMarker.getData(), 0, jpegMarker.getLength() - 2);
				}
			}
			out.write(imageData, 0, imageData.length);
			out.flush();
			out.close();
			// Nulling the stream after a successful close keeps the finally block from closing it
			// again; on an exception, the finally block closes it instead.
			out = null;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.d("saveXMPJpegFile()", e.getMessage(), e);
			}
		}
	}

	/**
	 * Determines whether the JpegMarkerSegments is a XMP signature or not.
	 *
	 * @param jpegMarker
	 * @return true: it is a XMP signature, false: not
	 */
	private boolean isXMP(JpegMarkerSegment jpegMarker) {
		byte[] xmpSignatureBytes = XMPUtil.XMP_SIGNATURE.getBytes();
		int xmpSignatureBytesLength = xmpSignatureBytes.length;

		byte[] jpegMarkerData = jpegMarker.getData();
		byte[] jpegMarkerHeader = new byte[xmpSignatureBytesLength];
		// Only the first signature-length bytes are compared; shorter data is rejected before the
		// copy, so arraycopy never reads past its end.
		if (jpegMarkerData.length < xmpSignatureBytesLength) {
			return false;
		}

		System.arraycopy(jpegMarkerData, 0, jpegMarkerHeader, 0, xmpSignatureBytesLength);
		return Arrays.equals(xmpSignatureBytes, jpegMarkerHeader);
	}

	/**
	 * Reads a file to a XMP data.
	 *
	 * @param srcImage
	 * @return list of JpegMarkerSegment object
	 * @throws IOException
	 *             when the file is not a JPEG image file.
	 */
	private List<JpegMarkerSegment> jpegMarkerSegmentRead(File srcImage) throws IOException {
		DataInputStream in = null;
		if (srcImage == null) {
			return null;
		}

		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(srcImage)));
			// The first two bytes must be the SOI marker; anything else fails with
			// InvalidObjectException, which is an IOException.
			char tmpCode = in.readChar();
			if (tmpCode != XMPUtil.SOI) {
				throw new InvalidObjectException("SOI not found.");
			}

			List<JpegMarkerSegment> jpegMarkerSegments = new ArrayList<>();
			do {
				try {
					tmpCode = in.readChar();
					// The length is an unsigned 16-bit value that includes its own two bytes. The
					// buffer is sized to the full length, so its last two bytes stay zero: a
					// length of 18 allocates 18 bytes and reads 16.
					char tmpLength = in.readChar();
					byte[] tmpSegmentData = new byte[tmpLength];
					in.read(tmpSegmentData, 0, tmpLength - 2);

					JpegMarkerSegment jpegSegment = new JpegMarkerSegment();
					jpegSegment.setMarker(tmpCode);
					jpegSegment.setLength(tmpLength);
					jpegSegment.setData(tmpSegmentData);
					// XMP segments are parsed into the xmp field and left out of the list, so a
					// later save writes only the newly built XMP segment.
					if (isXMP(jpegSegment)) {
						readXMP(jpegSegment);
					} else {
						jpegMarkerSegments.add(jpegSegment);
					}
				} catch (EOFException e) {
					// end of file reached before SOS
					throw e;
				} catch (Exception e) {
					// Any other exception, including one thrown while parsing XMP, drops the
					// segment. Resetting tmpCode keeps the SOS test false, and continue jumps to
					// that test, so reading goes on with the next segment.
					e.printStackTrace();
					tmpCode = 0x00;
					continue;
				}
			} while (tmpCode != XMPUtil.SOS);
			// image data
			imageData = new byte[(int) srcImage.length()];
			// Only the bytes read are image data; -1 means that nothing follows the SOS header.
			imageData = Arrays.copyOf(imageData, Math.max(in.read(imageData), 0));
			return jpegMarkerSegments;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			// Other I/O errors are logged and rethrown, so the constructor fails with the same
			// exception.
			Log.d("jpegMarkerSegmentRead()", e.getMessage(), e);
			throw e;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				Log.d("jpegMarkerSegmentRead()", e.getMessage(), e);
			}
		}
	}

	/**
	 * Reads a jpegMarker to a XML format.
	 *
	 * @param jpegSegment
	 *            JpegMarkerSegment object
	 */
	private void readXMP(JpegMarkerSegment jpegSegment) {
		StringBuilder xmpString = null;
		int sIndex, eIndex;
		try {
			xmpString = new StringBuilder(new String(jpegSegment.getData(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.d("XMPUtil", "failed to encording", e);
		}
		// Only the text from the opening x:xmpmeta tag through the closing tag is parsed, which
		// drops the signature, the packet wrapper and the padding. Adding 12, the length of the
		// closing tag, keeps that tag in the substring.
		sIndex = xmpString.indexOf("<x:xmpmeta");
		eIndex = xmpString.indexOf("</x:xmpmeta>");

		Document document = parseToXML(xmpString.substring(sIndex, eIndex + 12));

		if (document == null) {
			return;
		}

		this.xmp = new Xmp();

		// Values are read only when exactly one rdf:Description exists; otherwise xmp stays a
		// newly created Xmp with nothing set by this method.
		NodeList nl = document.getElementsByTagName("rdf:Description");
		if ((nl != null) && (nl.getLength() == 1)) {
			for (int i = 0; i < nl.getLength(); i++) {
				NodeList childNl = nl.item(i).getChildNodes();
				for (int j = 0; j < childNl.getLength(); j++) {
					setTagValue(childNl.item(j));
				}
			}
		}
	}

	private void setTagValue(Node node) {
		// Whitespace text nodes between elements have no children, so they are skipped here, as
		// are empty elements.
		if ((node == null) || (node.getFirstChild() == null)) {
			return;
		}
		String tagName = node.getNodeName();
		// A value that does not parse as a number is logged and leaves that field unchanged; tag
		// names not listed below are ignored.
		try {
			if (tagName.equals("GPano:ProjectionType")) {
				xmp.setProjectionType(Xmp.ProjectionType.getFromValue(String.valueOf(node.getFirstChild()
						.getNodeValue())));
			} else if (tagName.equals("GPano:UsePanoramaViewer")) {
				// Boolean.valueOf is true only for the text true in any case, which matches the
				// True written by XMPGPanoSirializer; any other text gives false.
				xmp.setUsePanoramaViewer(Boolean.valueOf(node.getFirstChild().getNodeValue()));
			} else if (tagName.equals("GPano:CroppedAreaImageWidthPixels")) {
				String imageWidthPixcels = node.getFirstChild().getNodeValue();
				if (null != imageWidthPixcels) {
					xmp.setImageWidthPixcels(Integer.valueOf(imageWidthPixcels));
				}
			} else if (tagName.equals("GPano:CroppedAreaImageHeightPixels")) {
				String imageHeightPixcels = node.getFirstChild().getNodeValue();
				if (null != imageHeightPixcels) {
					xmp.setImageHeightPixcels(Integer.valueOf(imageHeightPixcels));
				}
			} else if (tagName.equals("GPano:FullPanoWidthPixels")) {
				String fullWidthPixcels = node.getFirstChild().getNodeValue();
				if (null != fullWidthPixcels) {
					xmp.setFullWidthPixcels(Integer.valueOf(node.getFirstChild().getNodeValue()));
				}
			} else if (tagName.equals("GPano:FullPanoHeightPixels")) {
				String fullHeightPixcels = node.getFirstChild().getNodeValue();
				if (null != fullHeightPixcels) {
					xmp.setFullHeightPixcels(Integer.valueOf(fullHeightPixcels));
				}
			} else if (tagName.equals("GPano:CroppedAreaLeftPixels")) {
				String croppedAreaLeftPixels = node.getFirstChild().getNodeValue();
				if (null != croppedAreaLeftPixels) {
					xmp.setCroppedAreaLeftPixels(Integer.valueOf(croppedAreaLeftPixels));
				}
			} else if (tagName.equals("GPano:CroppedAreaTopPixels")) {
				String croppedAreaTopPixels = node.getFirstChild().getNodeValue();
				if (null != croppedAreaTopPixels) {
					xmp.setCroppedAreaTopPixels(Integer.valueOf(croppedAreaTopPixels));
				}
			} else if (tagName.equals("GPano:PoseHeadingDegrees")) {
				String headingDegrees = node.getFirstChild().getNodeValue();
				if (null != headingDegrees) {
					xmp.setHeadingDegrees(Double.valueOf(headingDegrees));
				}
			} else if (tagName.equals("GPano:PosePitchDegrees")) {
				String pitchDegrees = node.getFirstChild().getNodeValue();
				if (null != pitchDegrees) {
					xmp.setPitchDegrees(Double.valueOf(pitchDegrees));
				}
			} else if (tagName.equals("GPano:PoseRollDegrees")) {
				String rollDegrees = node.getFirstChild().getNodeValue();
				if (null != rollDegrees) {
					xmp.setRollDegrees(Double.valueOf(rollDegrees));
				}
			} else if (tagName.equals("GPano:InitialViewHeadingDegrees")) {
				String initialHeadingDegrees = node.getFirstChild().getNodeValue();
				if (null != initialHeadingDegrees) {
					xmp.setInitialHeadingDegrees(Double.valueOf(initialHeadingDegrees));
				}
			} else if (tagName.equals("GPano:InitialViewPitchDegrees")) {
				String initialPitchDegrees = node.getFirstChild().getNodeValue();
				if (null != initialPitchDegrees) {
					xmp.setInitialPitchDegrees(Double.valueOf(initialPitchDegrees));
				}
			} else if (tagName.equals("GPano:InitialHorizontalFOVDegrees")) {
				String initialFOVDegrees = node.getFirstChild().getNodeValue();
				if (null != initialFOVDegrees) {
					xmp.setInitialFOVDegrees(Double.valueOf(initialFOVDegrees));
				}
			} else if (tagName.equals("GPano:InitialCameraDolly")) {
				String initialDolly = node.getFirstChild().getNodeValue();
				if (null != initialDolly) {
					xmp.setInitialDolly(Double.valueOf(initialDolly));
				}
			}
		} catch (NumberFormatException e) {
			Log.d("XMPUtil", "failed to parse a numerical value", e);
		}
	}

	/**
	 * Writes an equirectangular XMP data to a file.
	 *
	 * @param file
	 *            output file
	 * @param xmp
	 *            equirectangular XMP data
	 * @throws IOException
	 */
	public void writeXMP(File file, Xmp xmp) throws IOException {
		// The segment of an earlier call is dropped, so each file holds one XMP packet.
		jpegMarkerSegments.removeIf(this::isXMP);
		// Both steps reuse the segments and image data read by the constructor, so one XMPUtil can
		// write several output files.
		createXMPGPanoMetadata(xmp);
		saveXMPJpegFile(file);
	}

	/**
	 * Converts a XMP data to a XML format.
	 *
	 * @param strXmp
	 *            a XMP data in a string object
	 * @return XMP data in a XML format. If strXmp is null or empty, null would
	 *         be returned.
	 */
	private Document parseToXML(String strXmp) {
		if ((strXmp.equals("")) || (strXmp == null)) {
			return null;
		}

		DocumentBuilder builder = null;
		Document document = null;
		InputSource is = new InputSource(new StringReader(strXmp));
		DocumentBuilderFactory documentfactory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations so the file cannot pull in external entities
		try {
			documentfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// If the parser does not support this feature, the failure is only logged and parsing
			// still goes ahead.
			Log.d("XMPUtil", "failed to disable DOCTYPE declarations", e);
		}
		documentfactory.setExpandEntityReferences(false);
		try {
			builder = documentfactory.newDocumentBuilder();
			// Any configuration or parse error is logged and yields null, which readXMP treats as
			// having no XMP data.
			document = builder.parse(is);
		} catch (Exception e) {
			Log.d("XMPUtil", "failed to parse String to XML", e);
			return null;
		}
		return document;
	}

	/**
	 * Creates an APP1 segment holding the GPano XMP data and adds it to the
	 * segment list.
	 */
	private void createXMPGPanoMetadata(Xmp xmp) throws UnsupportedEncodingException {
		JpegMarkerSegment xmpJpegMarker = new JpegMarkerSegment();
		String wrappedXMPheader = new String("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
		String wrappedXMPtrailer = new String("\n<?xpacket end=\"w\"?>\n");
		ByteBuffer spacePad = ByteBuffer.allocate(SPACE_PADDING);

		// integrate spacing characters
		for (int i = 0; i < SPACE_PADDING; i += SPACE_LINE_LENGTH) {
			// Formatting an empty string to width 127 yields 127 spaces. With the line feed, each
			// pass adds 128 bytes, and 4096 / 128 = 32 passes fill the buffer exactly.
			spacePad.put(String.format(PADDING_FORMAT, "").getBytes("UTF-8"));
			spacePad.put(CODE_LF);
		}

		xmpJpegMarker.setMarker(APP1);
		XMPGPanoSirializer gpano = new XMPGPanoSirializer();
		byte[] gpanodata = gpano.sirialize(xmp);
		// The signature, packet header and serialized element are joined first, then copied over
		// the start of the space pad. If together they exceed 4096 bytes, arraycopy throws
		// IndexOutOfBoundsException.
		ByteBuffer byteBuf = ByteBuffer.allocate(XMP_SIGNATURE.getBytes().length
				+ wrappedXMPheader.getBytes().length + gpanodata.length);
		byteBuf.put(XMP_SIGNATURE.getBytes());
		byteBuf.put(wrappedXMPheader.getBytes());
		byteBuf.put(gpanodata);
		System.arraycopy(byteBuf.array(), 0, spacePad.array(), 0, byteBuf.array().length);
		// The trailer overwrites the last bytes of the pad, so spaces sit between the XML and the
		// packet end. The trailer is plain ASCII, so its character count equals its byte count.
		System.arraycopy(wrappedXMPtrailer.getBytes(), 0, spacePad.array(), spacePad.array().length
				- wrappedXMPtrailer.length(), wrappedXMPtrailer.length());

		xmpJpegMarker.setData(spacePad.array());
		// 0x1002 is 4098: the 4096 data bytes plus the two bytes of the length field itself.
		xmpJpegMarker.setLength((char) 0x1002);
		jpegMarkerSegments.add(xmpJpegMarker);
	}
}
