// Stand-in for the native side of android.graphics.pdf.PdfDocument (Skia's PDF backend, absent from
// Robolectric). Needs native graphics (robolectric.properties): each page's canvas draws into a
// bitmap of the page size; writeTo puts the pages into a real PDF (iText), each sized as its
// PageInfo and filled by its bitmap.
package com.caldanex.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Keeps each document's pages as bitmaps in a static map under an id drawn from a counter;
 * nativeStartPage adds a page, nativeWriteTo turns the pages into PDF images and nativeClose drops
 * the entry.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, List<Bitmap>> docs = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long id = ids.incrementAndGet();
        docs.put(id, new ArrayList<>());
        return id;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        docs.get(doc).add(page);
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        Document document = new Document();
        try {
            PdfWriter.getInstance(document, out).setCloseStream(false);
            for (Bitmap page : docs.get(doc)) {
                document.setPageSize(new Rectangle(page.getWidth(), page.getHeight()));
                if (document.isOpen()) document.newPage(); else document.open();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.PNG, 100, png);
                Image image = Image.getInstance(png.toByteArray());
                image.scaleAbsolute(page.getWidth(), page.getHeight());
                image.setAbsolutePosition(0, 0);
                document.add(image);
            }
            document.close();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected void nativeClose(long doc) {
        docs.remove(doc);
    }
}
