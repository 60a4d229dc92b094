/*
 * Pairs a parsed SVG sticker with the asset path it was loaded from.
 */
package com.fenmeto.photo;

import com.caverock.androidsvg.SVG;

/**
 * One sticker of a pack: its parsed SVG and the asset path it came from.
 */
public class Sticker {
	private final SVG mSVG;
	private final String mPath;

	public Sticker(SVG svg, String path) {
		mSVG = svg;
		mPath = path;
	}

	public SVG getSVG() {
		return mSVG;
	}

	public String getPath() {
		return mPath;
	}
}
