/*
 * Drawing step that stretches one bitmap over the whole canvas; the bitmap can be replaced from
 * another thread.
 */
package com.fenmeto.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BitmapDrawingCommand implements DrawingCommand {
	volatile Bitmap mBitmap;

	BitmapDrawingCommand(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public void execute(Canvas canvas) {
		// Holds the same lock as setBitmap, so the bitmap cannot be swapped mid-draw; a null
		// bitmap draws nothing.
		synchronized (this) {
			if (mBitmap != null) {
				int bitmapWidth = mBitmap.getWidth();
				int bitmapHeight = mBitmap.getHeight();
				int viewWidth = canvas.getWidth();
				int viewHeight = canvas.getHeight();

				// Aspect ratio is not kept: a 400x300 bitmap on an 800x800 canvas is scaled 2x
				// wide and about 2.67x tall.
				Rect sourceRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
				Rect destinationRect = new Rect(0, 0, viewWidth, viewHeight);

				canvas.drawBitmap(mBitmap, sourceRect, destinationRect, null);
			}
		}

	}

	public synchronized void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
