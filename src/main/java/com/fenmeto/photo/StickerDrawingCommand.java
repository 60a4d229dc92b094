package com.fenmeto.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

/**
 * Draws one SVG sticker. x and y give its centre and width and height its size, each scaled by the
 * canvas size; rotation is in degrees.
 */
public class StickerDrawingCommand implements DrawingCommand
{
    Sticker mSticker;
    private float x;
    private float y;
    private float width;
    private float height;
    private boolean flippedX;
    private float rotation;
    /**
     * Holds the sticker already scaled and rotated. Position and flip are applied at draw time, so
     * only size and rotation changes clear it.
     */
    Bitmap mCachedBitmap;

    public StickerDrawingCommand(Sticker sticker, float x, float y, float width, float height, float rotation)
    {
        this.mSticker = sticker;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        flippedX = false;
    }

    /**
     * The bitmap takes the pixel size of the sticker rect turned by its rotation, so width and
     * height must each map to at least one pixel: the int cast turns 0.9 into 0, which
     * createBitmap rejects.
     */
    Bitmap buildCachedBitmap(int canvasWidth, int canvasHeight)
    {
        SVG svg =  mSticker.getSVG();
        float svgWidth = svg.getDocumentWidth();
        float svgHeight = svg.getDocumentHeight();

        RectF rect = getNormalizedRectInCanvasRect(canvasWidth, canvasHeight);
        RectF bounds = new RectF(rect);
        Matrix turn = new Matrix();
        turn.setRotate(rotation, rect.centerX(), rect.centerY());
        turn.mapRect(bounds);
        int imageWidth = (int)bounds.width();
        int imageHeight = (int)bounds.height();
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG);
        c.setDrawFilter(pfd);

        // The pre calls apply in reverse order: scale SVG document units to the rect, shift the
        // rect's centre to the origin, rotate, shift to the bitmap centre. The rotation is
        // therefore about the bitmap centre.
        Matrix matrix = new Matrix();

        // matrix of translation of original image
        matrix.preTranslate(bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);

        // matrix of rotation
        if (rotation != 0f)
        {
            matrix.preRotate(rotation);
        }

        // matrix of translation to the orientation of render
        matrix.preTranslate(-rect.width() * 0.5f, -rect.height() * 0.5f);

        // matrix of resize (scale) -- width height full
        matrix.preScale(rect.width() / svgWidth, rect.height() / svgHeight);

        // draw in canvas
        c.setMatrix(matrix);
        svg.renderToCanvas(c);
        return bitmap;
    }

    @Override public void execute(Canvas canvas)
    {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        RectF rect = getRectInCanvasRect(canvasWidth, canvasHeight);

        // Serialises building the cache with purgeCache.
        synchronized (this)
        {
            Bitmap bitmap = mCachedBitmap;
            if (bitmap == null)
            {
                // The cache is sized for this canvas. A later canvas of another size reuses it
                // until a setter or purgeCache clears it.
                bitmap = buildCachedBitmap(canvasWidth, canvasHeight);
                mCachedBitmap = bitmap;
            }
            Matrix matrix = new Matrix();

            // matrix of move to center
            matrix.preTranslate(rect.centerX(), rect.centerY());

            // This mirrors about the bitmap centre because the scale sits between the two
            // translations, so the cache need not be rebuilt.
            if (flippedX)
            {
                matrix.preScale(-1, 1);
            }

            // matrix of translation to the orientation of render
            matrix.preTranslate(-bitmap.getWidth() * 0.5f, -bitmap.getHeight() * 0.5f);

            Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, matrix, filterPaint);
        }
    }

    RectF getRectInCanvasRect(float canvasWidth, float canvasHeight)
    {
        // Example: width 0.3 on a 333 px canvas gives ceil(99.9) = 100 px. With x 0.5 on a 1000 px
        // canvas and iw 250, left is 375 and right is 625.
        float iw = (float)Math.ceil(width * canvasWidth);
        float ih = (float)Math.ceil(height * canvasHeight);
        float l = x * canvasWidth - iw * 0.5f;
        float t = y * canvasHeight - ih * 0.5f;
        float r = x * canvasWidth + iw * 0.5f;
        float b = y * canvasHeight + ih * 0.5f;
        return new RectF(l, t, r, b);
    }

    RectF getNormalizedRectInCanvasRect(float canvasWidth, float canvasHeight)
    {
        RectF rect = getRectInCanvasRect(canvasWidth, canvasHeight);
        // A negative width or height gives left > right or top > bottom. Swapping them keeps the
        // bitmap size positive.
        if (rect.left > rect.right)
        {
            float t = rect.left;
            rect.left = rect.right;
            rect.right = t;
        }

        if (rect.top > rect.bottom)
        {
            float t = rect.top;
            rect.top = rect.bottom;
            rect.bottom = t;
        }

        return rect;
    }

    public PointF getPositionInCanvasRect(float canvasWidth, float canvasHeight)
    {
        return new PointF(x * canvasWidth, y * canvasHeight);
    }

    public float getHeight()
    {
        return height;
    }

    public void setHeight(float height)
    {
        this.height = height;
        this.mCachedBitmap = null;
    }

    public float getWidth()
    {
        return width;
    }

    public void setWidth(float width)
    {
        this.width = width;
        this.mCachedBitmap = null;
    }

    public void flipX()
    {
        flippedX = !flippedX;
    }

    public boolean isFlippedX()
    {
        return flippedX;
    }

    public void setRotation(float rotation)
    {
        this.rotation = rotation;
        this.mCachedBitmap = null;
    }

    public float getRotation()
    {
        return rotation;
    }

    public float getY()
    {
        return y;
    }

    public void setY(float y)
    {
        this.y = y;
    }

    public float getX()
    {
        return x;
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public void purgeCache()
    {
        synchronized (this)
        {
            mCachedBitmap = null;
        }
    }
}
