package ru.ip.server.office;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

/**
 *  Enumeration of possible page layouts when exporting to MS Word files.
 */
public enum PageLayout {

	/*
	 * A3 format page, portrait.
	 */
	A3_PORTRAIT("A3_PORTRAIT", STPageOrientation.PORTRAIT, 16838, 23811),

	/*
	 * A3 format page, landscape.
	 */
	A3_LANDSCAPE("A3_LANDSCAPE", STPageOrientation.LANDSCAPE, 23811, 16838),

	/*
	 * A4 format page, portrait.
	 */
	A4_PORTRAIT("A4_PORTRAIT", STPageOrientation.PORTRAIT, 11906, 16838),

	/*
	 * A4 format page, landscape.
	 */
	A4_LANDSCAPE("A4_LANDSCAPE", STPageOrientation.LANDSCAPE, 16838, 11906);

	// Layout type.
	private final String type;

	// Page orientation for the POI library.
	private final STPageOrientation.Enum poiOrientation;

	// in DXA (twips): 1pt = 20 DXA.
	private final Integer wSize;
	/**
	 * Page height in DXA, the same unit as wSize.
	 */
	private final Integer hSize;

	/**
	 * Constructor.
	 *
	 * @param aType layout type.
	 * @param aOrientation page orientation.
	 * @param aWSize page width.
	 * @param aHSize page height.
	 */
	PageLayout(final String aType, final STPageOrientation.Enum aOrientation, final Integer aWSize, final Integer aHSize) {
		// Values are fixed per constant. The getters below only convert units.
		this.type = aType;
		this.poiOrientation = aOrientation;

		this.wSize = aWSize;
		this.hSize = aHSize;
	}

	/**
	 * Type of page layout.
	 *
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Page orientation to use with POI Library.
	 *
	 * @return the orientation
	 */
	public STPageOrientation.Enum getPoiOrientation() {
		return this.poiOrientation;
	}

	/**
	 * DXA (twips) width.
	 *
	 * @return the width
	 */
	public Integer getWidthDXA() {
		return this.wSize;
	}

	/**
	 * DXA (twips) height
	 *
	 * @return the height
	 */
	public Integer getHeightDXA() {
		return this.hSize;
	}

	/**
	 * pt width
	 * 1 pt = 20 DXA
	 *
	 * @return
	 */
	public Integer getWidthPoints() {
		// Integer division truncates, for example 16838 / 20 = 841 pt.
		return this.wSize / 20;
	}

	/**
	 * pt height
	 * 1 pt = 20 DXA
	 *
	 * @return
	 */
	public Integer getHeightPoints() {
		return this.hSize / 20;
	}

	/**
	 * DPI width
	 * 1" = 72 pt
	 *
	 * @return
	 */
	public Integer getWidthInches() {
		return (int) (this.wSize / 20.0 / 72.0);
	}

	/**
	 * DPI height
	 * 1" = 72 pt
	 *
	 * @return
	 */
	public Integer getHeightInches() {
		return (int) (this.hSize / 20.0 / 72.0);
	}

	/**
	 * Find PageLayout by string.
	 *
	 * @param aLayout layout type string representation.
	 * @return enumeration constant or A4_PORTRAIT.
	 */
	public static PageLayout fromString(final String aLayout) {
		// Matching ignores case. Null or an unknown name yields A4_PORTRAIT.
		if (aLayout != null) {
			for (PageLayout pageLayout : values()) {
				if (aLayout.equalsIgnoreCase(pageLayout.getType())) {
					return pageLayout;
				}
			}
		}

		return A4_PORTRAIT;
	}
}
