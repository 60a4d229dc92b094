/*
 * Process-wide singleton, created at class load, that stores the source bitmap and its edited
 * result; the fields have no locking.
 */
package com.fenmeto.photo;

import android.graphics.Bitmap;

public class PhotoEditor {
	private final static PhotoEditor photoEditor = new PhotoEditor();
	private Bitmap bitmap;
	private Bitmap editedBitmap;

	private PhotoEditor() {

	}

	static PhotoEditor instance() {
		return photoEditor;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getEditedBitmap() {
		return editedBitmap;
	}

	public void setEditedBitmap(Bitmap bitmap) {
		this.editedBitmap = bitmap;
	}


}
