/*
 * Stand-in for the phone's surface compositor: a shadow of SurfaceView whose holder gives a valid
 * Surface once the host has created it, hands out a Canvas over a Bitmap of the surface's size and
 * keeps the last frame posted. The host calls create() when the view is on screen: surfaceCreated,
 * then surfaceChanged with the size the view asked for with setFixedSize, or else its own size.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(SurfaceView.class)
public class SurfaceCompositor extends ShadowSurfaceView {
	@RealObject private SurfaceView view;
	private Holder holder;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		if (holder == null) {
			holder = new Holder(ReflectionHelpers.<SurfaceHolder>getField(view, "mSurfaceHolder"));
		}
		return holder;
	}

	public boolean isCreated() {
		return holder != null && holder.surface != null;
	}

	public void create() {
		Holder holder = (Holder) getHolder();
		int width = holder.width > 0 ? holder.width : view.getWidth();
		int height = holder.height > 0 ? holder.height : view.getHeight();
		// A surface of an image reader is one that Robolectric reports as valid.
		holder.reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		holder.surface = holder.reader.getSurface();
		holder.frameSize = new Rect(0, 0, width, height);
		for (SurfaceHolder.Callback callback : holder.callbacks) {
			callback.surfaceCreated(holder);
		}
		for (SurfaceHolder.Callback callback : holder.callbacks) {
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** The last frame posted, or null. */
	public Bitmap getFrame() {
		return holder == null ? null : holder.frame;
	}

	static class Holder implements SurfaceHolder {
		/** The view's own holder, through which setFixedSize sizes the view. */
		private final SurfaceHolder viewHolder;
		final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		ImageReader reader;
		volatile Surface surface;
		volatile Rect frameSize = new Rect();
		volatile Bitmap frame;
		int width = -1;
		int height = -1;
		private Bitmap buffer;

		Holder(SurfaceHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			// Always false, even inside surfaceCreated, where the platform's holder reports true.
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
			this.width = width;
			this.height = height;
			viewHolder.setFixedSize(width, height);
		}

		@Override
		public void setSizeFromLayout() {
			width = -1;
			height = -1;
			viewHolder.setSizeFromLayout();
		}

		/**
		 * Ignored: the surface stays RGBA_8888 and the view's keep-screen-on state is untouched.
		 */
		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			// The dirty rect is ignored: the canvas covers the whole buffer with no clip, where
			// the platform clips to the dirty area.
			if (surface == null || frameSize.isEmpty()) {
				return null;
			}
			if (buffer == null || buffer.getWidth() != frameSize.width()
					|| buffer.getHeight() != frameSize.height()) {
				buffer = Bitmap.createBitmap(frameSize.width(), frameSize.height(), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(buffer);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// The canvas argument is not checked; the buffer is copied whatever canvas is passed.
			frame = buffer.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(frameSize);
		}

		@Override
		public Surface getSurface() {
			return surface;
		}
	}
}
