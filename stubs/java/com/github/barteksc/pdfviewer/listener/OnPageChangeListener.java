// Stand-in for AndroidPdfViewer (OnPageChangeListener): the shown page changed (0-based).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
