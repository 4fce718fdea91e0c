// Stand-in for SmartCropper (CropImageView): shows an image with a four-corner crop selection.
// setImageToCrop finds the page in the image (pixels whose luminance stands apart from the
// background seen along the image border; the selection's corners are the page pixels' extremes),
// the corners can be dragged, and crop() warps the selected quadrilateral to an upright bitmap.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private static final int BORDER_DIFF = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Point[] cropPoints; // left-top, right-top, right-bottom, left-bottom, in bitmap pixels
    private int dragging = -1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#00C853"));
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setImageToCrop(Bitmap bmp) {
        bitmap = bmp;
        setImageBitmap(bmp);
        cropPoints = bmp == null ? null : detect(bmp);
        invalidate();
    }

    public void setFullImgCrop() {
        if (bitmap == null) return;
        cropPoints = full(bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    public Bitmap crop() {
        if (bitmap == null || cropPoints == null) return null;
        Point lt = cropPoints[0], rt = cropPoints[1], rb = cropPoints[2], lb = cropPoints[3];
        int w = (int) Math.max(dist(lt, rt), dist(lb, rb)), h = (int) Math.max(dist(lt, lb), dist(rt, rb));
        if (w < 1 || h < 1) return null;
        Matrix m = new Matrix();
        m.setPolyToPoly(new float[]{lt.x, lt.y, rt.x, rt.y, rb.x, rb.y, lb.x, lb.y}, 0,
                new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static Point[] full(int w, int h) {
        return new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
    }

    private static double dist(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static int lum(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /**
     * SmartCropper finds the page's edges in native code. This stub instead thresholds luminance
     * on a copy scaled so its long side is at most 256 px, then scales the corners back by 1/s.
     * For example, 1024x768 gives s = 0.25 and a 256x192 copy, so a corner found at (10, 20) maps
     * back to (40, 80).
     */
    private static Point[] detect(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        float s = Math.min(1f, 256f / Math.max(w, h));
        int sw = Math.max(1, Math.round(w * s)), sh = Math.max(1, Math.round(h * s));
        Bitmap small = Bitmap.createScaledBitmap(src, sw, sh, true);
        int[] px = new int[sw * sh];
        small.getPixels(px, 0, sw, 0, 0, sw, sh);
        if (small != src) small.recycle();
        long sum = 0;
        int n = 0;
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++)
                if (x == 0 || y == 0 || x == sw - 1 || y == sh - 1) {
                    sum += lum(px[y * sw + x]);
                    n++;
                }
        int bg = (int) (sum / n), count = 0;
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE}; // x+y min, x-y max, x+y max, x-y min
        Point[] q = new Point[4];
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                if (Math.abs(lum(px[y * sw + x]) - bg) <= BORDER_DIFF) continue;
                count++;
                int[] v = {x + y, x - y, x + y, x - y};
                for (int i = 0; i < 4; i++)
                    if (i == 0 || i == 3 ? v[i] < best[i] : v[i] > best[i]) {
                        best[i] = v[i];
                        q[i] = new Point(x, y);
                    }
            }
        if (count < sw * sh / 20) return full(w, h);
        for (int i = 0; i < 4; i++) {
            int cx = i == 1 || i == 2 ? q[i].x + 1 : q[i].x, cy = i >= 2 ? q[i].y + 1 : q[i].y;
            q[i] = new Point(Math.min(w, Math.round(cx / s)), Math.min(h, Math.round(cy / s)));
        }
        return q;
    }

    private float[] viewPoints() {
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            pts[2 * i] = cropPoints[i].x;
            pts[2 * i + 1] = cropPoints[i].y;
        }
        getImageMatrix().mapPoints(pts);
        for (int i = 0; i < 8; i += 2) {
            pts[i] += getPaddingLeft();
            pts[i + 1] += getPaddingTop();
        }
        return pts;
    }

    /**
     * SmartCropper's view can also show a magnifier, guide lines and draggable edge midpoints.
     * This stub draws only the outline and the four corner handles, and only those corners can be
     * dragged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropPoints == null) return;
        float[] p = viewPoints();
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < 8; i += 2) path.lineTo(p[i], p[i + 1]);
        path.close();
        canvas.drawPath(path, paint);
        for (int i = 0; i < 8; i += 2) canvas.drawCircle(p[i], p[i + 1], paint.getStrokeWidth() * 4, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (cropPoints == null) return super.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] p = viewPoints();
                float radius = paint.getStrokeWidth() * 8;
                dragging = -1;
                for (int i = 0; i < 4; i++)
                    if (Math.hypot(p[2 * i] - e.getX(), p[2 * i + 1] - e.getY()) < radius) dragging = i;
                return dragging >= 0;
            case MotionEvent.ACTION_MOVE:
                Matrix inverse = new Matrix();
                if (dragging < 0 || !getImageMatrix().invert(inverse)) return false;
                float[] t = {e.getX() - getPaddingLeft(), e.getY() - getPaddingTop()};
                inverse.mapPoints(t);
                cropPoints[dragging] = new Point(Math.max(0, Math.min(bitmap.getWidth(), Math.round(t[0]))),
                        Math.max(0, Math.min(bitmap.getHeight(), Math.round(t[1]))));
                invalidate();
                return true;
            default:
                dragging = -1;
                return true;
        }
    }
}
