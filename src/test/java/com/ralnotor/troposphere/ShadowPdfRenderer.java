/*
 * Stand-in (a Robolectric shadow, test scope) for android.graphics.pdf.PdfRenderer and its Page:
 * Robolectric has no shadow for them, and neither its default nor its native graphics mode carries
 * the platform's PDF library, so the real class fails on open. Here Apache PDFBox reads the document
 * and draws each page into the Bitmap. Registered for every test in robolectric.properties.
 */
package com.ralnotor.troposphere;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private PDDocument document;

    /** Reads the whole document; the descriptor is closed, as the renderer owns it. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (ParcelFileDescriptor descriptor = input) {
            document = Loader.loadPDF(new FileInputStream(descriptor.getFileDescriptor()).readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A page: its size in points; drawn scaled to the whole bitmap, unpainted parts left transparent. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        private PDRectangle box() {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            try {
                BufferedImage image = new PDFRenderer(document).renderImage(index, destination.getWidth() / box().getWidth(), ImageType.ARGB);
                int w = Math.min(destination.getWidth(), image.getWidth());
                int h = Math.min(destination.getHeight(), image.getHeight());
                destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected void close() {
        }
    }
}
