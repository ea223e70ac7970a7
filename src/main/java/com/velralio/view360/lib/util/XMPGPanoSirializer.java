/*
 * Builds panorama XMP metadata from an Xmp object and turns it into bytes. sirialize first calls
 * createXMP, which makes a fresh DOM document with an x:xmpmeta element wrapping rdf:RDF and one
 * rdf:Description, then adds one GPano element per value to that description. writedata then
 * streams the document through an identity Transformer into a byte array. The parser is created on
 * first use and kept, while the document field is replaced on every call, so one instance serves
 * calls one after another. XMPUtil places the returned bytes after its packet header inside a
 * padded APP1 segment.
 */
package com.velralio.view360.lib.util;

import com.velralio.view360.lib.entity.Xmp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * equirectangular XMP data for writing to a image file
 */
public class XMPGPanoSirializer {
	private int widthPixcels = 2048;
	private int heightPixcels = 1024;
	private Double headingDegrees = null;
	private Double pitchDegrees = null;
	private Double rollDegrees = null;

	private DocumentBuilder documentBuilder = null;
	private Document document = null;

	/**
	 * Returns the serialized x:xmpmeta element as bytes, or null if the transform fails. The
	 * output carries no XML declaration, so a caller can embed it directly after its own packet
	 * header.
	 */
	public byte[] sirialize(Xmp xmpParam) {
		createXMP(xmpParam);
		
		if (document == null) {
			return null;
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (writedata(bos, document)) {
			return bos.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Element names and prefixes are plain strings on a DOM that is not namespace-aware, so the
	 * xmlns attributes are set by hand and each prefix must match them exactly.
	 */
	private void createXMP(Xmp xmpParam) {
		// The builder is made once and reused on later calls; only the document is new each time.
		if (documentBuilder == null) {
			try {
				documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				// TODO ロギング
				e.printStackTrace();
			}
		}
		document = documentBuilder.newDocument();
		Element xmpmeta = document.createElement("x:xmpmeta");
		xmpmeta.setAttribute("xmlns:x", "adobe:ns:meta/");
		xmpmeta.setAttribute("x:xmptk", "RICOH THETA for Android ");
		document.appendChild(xmpmeta);

		Element rdf = document.createElement("rdf:RDF");
		rdf.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		xmpmeta.appendChild(rdf);

		Element descrption = document.createElement("rdf:Description");
		descrption.setAttribute("rdf:about", "");
		descrption.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");
		rdf.appendChild(descrption);

		Element projectionType = document.createElement("GPano:ProjectionType");
		String projectionTypeStr = null;

		// A missing projection type falls back to equirectangular, so the ProjectionType element
		// is always present.
		if (xmpParam.getProjectionType() != null) {
			projectionTypeStr = xmpParam.getProjectionType().getValue();
		} else {
			projectionTypeStr = Xmp.ProjectionType.EQUIRECTANGULAR.getValue();
		}
		projectionType.appendChild(document.createTextNode(projectionTypeStr));
		descrption.appendChild(projectionType);

		Element usePanoramaViewer = document.createElement("GPano:UsePanoramaViewer");
		String value = null;
		// Written as a capitalised True or False; XMPUtil reads it back with Boolean.valueOf,
		// which ignores case.
		if (xmpParam.getUsePanoramaViewer()) {
			value = "True";
		} else {
			value = "False";
		}
		usePanoramaViewer.appendChild(document.createTextNode(value));
		descrption.appendChild(usePanoramaViewer);

		// The six pixel elements (cropped width and height, full width and height, left and top
		// offsets) are always written, whatever their values.
		Element croppedAreaImageWidthPixels = document.createElement("GPano:CroppedAreaImageWidthPixels");
		croppedAreaImageWidthPixels.appendChild(document
				.createTextNode(Integer.toString(xmpParam.getImageWidthPixcels())));
		descrption.appendChild(croppedAreaImageWidthPixels);

		Element croppedAreaImageHeightPixels = document.createElement("GPano:CroppedAreaImageHeightPixels");
		croppedAreaImageHeightPixels.appendChild(document.createTextNode(Integer.toString(xmpParam
				.getImageHeightPixcels())));
		descrption.appendChild(croppedAreaImageHeightPixels);

		Element fullPanoWidthPixels = document.createElement("GPano:FullPanoWidthPixels");
		fullPanoWidthPixels.appendChild(document.createTextNode(Integer.toString(xmpParam.getFullWidthPixcels())));
		descrption.appendChild(fullPanoWidthPixels);

		Element fullPanoHeightPixels = document.createElement("GPano:FullPanoHeightPixels");
		fullPanoHeightPixels.appendChild(document.createTextNode(Integer.toString(xmpParam.getFullHeightPixcels())));
		descrption.appendChild(fullPanoHeightPixels);

		Element croppedAreaLeftPixels = document.createElement("GPano:CroppedAreaLeftPixels");
		croppedAreaLeftPixels.appendChild(document.createTextNode(String.valueOf(xmpParam.getCroppedAreaLeftPixels())));
		descrption.appendChild(croppedAreaLeftPixels);

		Element croppedAreaTopPixels = document.createElement("GPano:CroppedAreaTopPixels");
		croppedAreaTopPixels.appendChild(document.createTextNode(String.valueOf(xmpParam.getCroppedAreaTopPixels())));
		descrption.appendChild(croppedAreaTopPixels);

		// Pose and initial-view values are optional: each element is emitted only when its getter
		// returns a non-null Double, and Double.toString writes forms such as 90.0.
		if (xmpParam.getHeadingDegrees() != null) {
			Element poseHeadingDegrees = document.createElement("GPano:PoseHeadingDegrees");
			poseHeadingDegrees
					.appendChild(document.createTextNode(Double.toString(xmpParam.getHeadingDegrees())));
			descrption.appendChild(poseHeadingDegrees);
		}

		if (xmpParam.getPitchDegrees() != null) {
			Element pitchDegrees = document.createElement("GPano:PosePitchDegrees");
			pitchDegrees
					.appendChild(document.createTextNode(Double.toString(xmpParam.getPitchDegrees())));
			descrption.appendChild(pitchDegrees);
		}

		if (xmpParam.getRollDegrees() != null) {
			Element rollDegrees = document.createElement("GPano:PoseRollDegrees");
			rollDegrees.appendChild(document.createTextNode(Double.toString(xmpParam.getRollDegrees())));
			descrption.appendChild(rollDegrees);
		}

		if (xmpParam.getInitialHeadingDegrees() != null) {
			Element initialViewHeadinfDegrees = document.createElement("GPano:InitialViewHeadingDegrees");
			initialViewHeadinfDegrees.appendChild(document
					.createTextNode(Double.toString(xmpParam.getInitialHeadingDegrees())));
			descrption.appendChild(initialViewHeadinfDegrees);
		}

		if (xmpParam.getInitialPitchDegrees() != null) {
			Element initialViewPitchDegrees = document.createElement("GPano:InitialViewPitchDegrees");
			initialViewPitchDegrees.appendChild(document
					.createTextNode(Double.toString(xmpParam.getInitialPitchDegrees())));
			descrption.appendChild(initialViewPitchDegrees);
		}

		if (xmpParam.getInitialRollDegrees() != null) {
			Element initialViewRollDegrees = document.createElement("GPano:InitialViewRollDegrees");
			initialViewRollDegrees.appendChild(document
					.createTextNode(Double.toString(xmpParam.getInitialRollDegrees())));
			descrption.appendChild(initialViewRollDegrees);
		}

		if (xmpParam.getInitialFOVDegrees() != null) {
			Element initialHorizontalFOVDegrees = document.createElement("GPano:InitialHorizontalFOVDegrees");
			initialHorizontalFOVDegrees.appendChild(document
					.createTextNode(Double.toString(xmpParam.getInitialFOVDegrees())));
			descrption.appendChild(initialHorizontalFOVDegrees);
		}

		if (xmpParam.getInitialDolly() != null) {
			Element initialCameraDolly = document.createElement("GPano:InitialCameraDolly");
			initialCameraDolly.appendChild(document
					.createTextNode(Double.toString(xmpParam.getInitialDolly())));
			descrption.appendChild(initialCameraDolly);
		}
	}

	/**
	 * Returns true once the whole document has been written to the stream. Returns false, after
	 * printing the stack trace, when the transformer cannot be created or the transform fails.
	 */
	private boolean writedata(OutputStream xmpdata, Document document) {
		Transformer transformer = null;
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			// TODO ロギング
			e.printStackTrace();
			return false;
		}
		// Omitting the declaration keeps the output a bare element. Indenting adds line breaks and
		// spaces between elements, which enlarges the byte count the caller must fit into its pad.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		try {
			transformer.transform(new DOMSource(document), new StreamResult(xmpdata));
		} catch (TransformerException e) {
			// TODO ロギング
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
