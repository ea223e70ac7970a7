/*
 * Holds the GPano XMP values of an equirectangular image as a plain mutable bean: a reader fills
 * it through the setters, and the viewer reads the values back through the getters, with no checks
 * or derived values in between. The int sizes and crop offsets read 0 until set, usePanoramaViewer
 * reads false, and the Double fields tell an absent value (null) from a real one. Setting pitch or
 * roll to null makes their getters return null as well.
 */
package com.velralio.view360.lib.entity;

/**
 * GPano XMP metadata of an equirectangular image.
 * <p>
 * The pose and initial-view values are null when absent, except pose pitch and roll, which are
 * 0 until set, so that an image without them is shown without tilt correction.
 */
public class Xmp {

	/**
	 * GPano:ProjectionType
	 */
	public enum ProjectionType {
		/**
		 * The only constant, so getFromValue resolves no text except "equirectangular", compared
		 * case-sensitively.
		 */
		EQUIRECTANGULAR("equirectangular");

		/**
		 * The exact GPano text for the type, which getFromValue compares against.
		 */
		private final String value;

		ProjectionType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * @return the type with the GPano text value, or null for an unknown text
		 */
		public static ProjectionType getFromValue(String value) {
			// Linear scan over the constants. A null argument matches none, because equals(null)
			// is false, so it returns null like any unknown text such as "Equirectangular".
			for (ProjectionType type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Stays null until set, including when getFromValue did not know the text.
	 */
	private ProjectionType projectionType;
	private boolean usePanoramaViewer;
	/**
	 * The pixel sizes and crop offsets are plain ints, so an image that lacks them reads 0, not
	 * null, and a caller can not tell a missing value from a real 0.
	 */
	private int imageWidthPixcels;
	private int imageHeightPixcels;
	private int fullWidthPixcels;
	private int fullHeightPixcels;
	private int croppedAreaLeftPixels;
	private int croppedAreaTopPixels;
	/**
	 * Null when the image carries no heading.
	 */
	private Double headingDegrees;
	/**
	 * Unlike the other Double fields, pitch and roll start at 0.0, so a reader that never sets
	 * them leaves a level, untilted pose; JpegFiles.jpegWithPose sets both to get a tilted test
	 * image.
	 */
	private Double pitchDegrees = 0.0d;
	private Double rollDegrees = 0.0d;
	/**
	 * The initial-view values all stay null until set.
	 */
	private Double initialHeadingDegrees;
	private Double initialPitchDegrees;
	private Double initialRollDegrees;
	private Double initialFOVDegrees;
	private Double initialDolly;

	public ProjectionType getProjectionType() {
		return projectionType;
	}

	public void setProjectionType(ProjectionType projectionType) {
		this.projectionType = projectionType;
	}

	public boolean getUsePanoramaViewer() {
		return usePanoramaViewer;
	}

	public void setUsePanoramaViewer(boolean usePanoramaViewer) {
		this.usePanoramaViewer = usePanoramaViewer;
	}

	public int getImageWidthPixcels() {
		return imageWidthPixcels;
	}

	public void setImageWidthPixcels(int imageWidthPixcels) {
		this.imageWidthPixcels = imageWidthPixcels;
	}

	public int getImageHeightPixcels() {
		return imageHeightPixcels;
	}

	public void setImageHeightPixcels(int imageHeightPixcels) {
		this.imageHeightPixcels = imageHeightPixcels;
	}

	public int getFullWidthPixcels() {
		return fullWidthPixcels;
	}

	public void setFullWidthPixcels(int fullWidthPixcels) {
		this.fullWidthPixcels = fullWidthPixcels;
	}

	public int getFullHeightPixcels() {
		return fullHeightPixcels;
	}

	public void setFullHeightPixcels(int fullHeightPixcels) {
		this.fullHeightPixcels = fullHeightPixcels;
	}

	public int getCroppedAreaLeftPixels() {
		return croppedAreaLeftPixels;
	}

	public void setCroppedAreaLeftPixels(int croppedAreaLeftPixels) {
		this.croppedAreaLeftPixels = croppedAreaLeftPixels;
	}

	public int getCroppedAreaTopPixels() {
		return croppedAreaTopPixels;
	}

	public void setCroppedAreaTopPixels(int croppedAreaTopPixels) {
		this.croppedAreaTopPixels = croppedAreaTopPixels;
	}

	public Double getHeadingDegrees() {
		return headingDegrees;
	}

	public void setHeadingDegrees(Double headingDegrees) {
		this.headingDegrees = headingDegrees;
	}

	public Double getPitchDegrees() {
		return pitchDegrees;
	}

	public void setPitchDegrees(Double pitchDegrees) {
		this.pitchDegrees = pitchDegrees;
	}

	public Double getRollDegrees() {
		return rollDegrees;
	}

	public void setRollDegrees(Double rollDegrees) {
		this.rollDegrees = rollDegrees;
	}

	public Double getInitialHeadingDegrees() {
		return initialHeadingDegrees;
	}

	public void setInitialHeadingDegrees(Double initialHeadingDegrees) {
		this.initialHeadingDegrees = initialHeadingDegrees;
	}

	public Double getInitialPitchDegrees() {
		return initialPitchDegrees;
	}

	public void setInitialPitchDegrees(Double initialPitchDegrees) {
		this.initialPitchDegrees = initialPitchDegrees;
	}

	public Double getInitialRollDegrees() {
		return initialRollDegrees;
	}

	public Double getInitialFOVDegrees() {
		return initialFOVDegrees;
	}

	public void setInitialFOVDegrees(Double initialFOVDegrees) {
		this.initialFOVDegrees = initialFOVDegrees;
	}

	public Double getInitialDolly() {
		return initialDolly;
	}

	public void setInitialDolly(Double initialDolly) {
		this.initialDolly = initialDolly;
	}
}
