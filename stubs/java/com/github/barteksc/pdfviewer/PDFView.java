// Stand-in for AndroidPdfViewer (PDFView); its pdfium renderer is native-only. load() reads the
// document's real page count and page sizes with iText, records each page (a white sheet plus the
// app's onDraw layer) at page size, and shows one page at a time, fitted to the view's width;
// swipes (when enabled) move between pages and report onPageChange.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLongPressListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends RelativeLayout {
    private final List<Picture> pages = new ArrayList<>();
    private final GestureDetector gestures;
    private Configurator config;
    private int currentPage;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (config == null || !config.enableSwipe) return false;
                float v = config.swipeHorizontal ? vx : vy;
                // A fling only steps one page along the swipe axis, whereas the library scrolls
                // the document with momentum.
                return (Math.abs(v) > Math.abs(config.swipeHorizontal ? vy : vx)) && jumpTo(currentPage + (v < 0 ? 1 : -1));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (config != null && config.onLongPress != null) config.onLongPress.onLongPress(e);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private boolean jumpTo(int page) {
        if (page < 0 || page >= pages.size() || page == currentPage) return false;
        currentPage = page;
        if (config.onPageChange != null) config.onPageChange.onPageChanged(page, pages.size());
        invalidate();
        return true;
    }

    private void load(Configurator c) {
        config = c;
        pages.clear();
        try {
            // Here the document is opened and every page is recorded on the calling thread,
            // whereas the library decodes in a background task and reports later.
            PdfReader reader = new PdfReader(c.file.getAbsolutePath());
            try {
                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    Rectangle size = reader.getPageSizeWithRotation(i);
                    Picture page = new Picture();
                    Canvas canvas = page.beginRecording((int) size.getWidth(), (int) size.getHeight());
                    canvas.drawColor(Color.WHITE);
                    // The layer is recorded once, in PDF page units, whereas the library calls
                    // onLayerDrawn on each redraw with the page size at the current zoom.
                    if (c.onDraw != null) c.onDraw.onLayerDrawn(canvas, size.getWidth(), size.getHeight(), i - 1);
                    page.endRecording();
                    pages.add(page);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            pages.clear();
            if (c.onError != null) c.onError.onError(e);
            return;
        }
        currentPage = Math.max(0, Math.min(c.defaultPage, pages.size() - 1));
        if (c.onPageChange != null) c.onPageChange.onPageChanged(currentPage, pages.size());
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps, pinch zoom and double-tap zoom are not handled here, unlike the library.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentPage >= pages.size() || getWidth() == 0) return;
        Picture page = pages.get(currentPage);
        float scale = (float) getWidth() / Math.max(1, page.getWidth());
        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawPicture(page);
        canvas.restore();
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private OnDrawListener onDraw;
        private OnPageChangeListener onPageChange;
        private OnLongPressListener onLongPress;
        private OnErrorListener onError;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /** Gap between pages; one page is shown at a time here, so there is no gap to draw. */
        public Configurator spacing(int spacing) {
            return this;
        }

        /** Annotations are part of the page content, which only pdfium can draw. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            this.onDraw = onDrawListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChange = onPageChangeListener;
            return this;
        }

        public Configurator onLongPress(OnLongPressListener onLongPressListener) {
            this.onLongPress = onLongPressListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onError = onErrorListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
