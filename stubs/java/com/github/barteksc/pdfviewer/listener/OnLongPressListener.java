// Stand-in for AndroidPdfViewer (OnLongPressListener): a long press on the document.
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnLongPressListener {
    void onLongPress(MotionEvent e);
}
