// Stand-in for AndroidPdfViewer (OnDrawListener): draws an extra layer over a page.
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
