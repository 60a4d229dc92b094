/*
 * One drawing operation on a canvas; EditorSurfaceView runs a list of these each frame.
 */
package com.fenmeto.photo;

import android.graphics.Canvas;

public interface DrawingCommand {
	public void execute(Canvas canvas);
}
