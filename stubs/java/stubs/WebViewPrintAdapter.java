/*
 * Stand-in for the WebView's print adapter (Chromium's renderer), which Robolectric does not
 * have: it lays the document out as one page of the asked media size and writes that page as a
 * plain PDF with no content. WebViewProvider hands it out for WebView.createPrintDocumentAdapter.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WebViewPrintAdapter extends PrintDocumentAdapter {
    private final String documentName;
    private PrintAttributes attributes;

    public WebViewPrintAdapter(String documentName) {
        this.documentName = documentName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
        attributes = newAttributes;
        // Always one page, whatever the document holds; the cancel signal is never checked.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
    }

    /**
     * The asked page ranges and cancel signal are ignored; the single empty page is written
     * regardless.
     */
    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
            WriteResultCallback callback) {
        // Without a media size the page is ISO A4; the size is in points (1/72 inch).
        PrintAttributes.MediaSize size = attributes.getMediaSize() != null
                ? attributes.getMediaSize() : PrintAttributes.MediaSize.ISO_A4;
        String box = "0 0 " + size.getWidthMils() * 72 / 1000 + " " + size.getHeightMils() * 72 / 1000;
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [" + box + "] >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        try {
            // The print system owns the descriptor and closes it.
            new FileOutputStream(destination.getFileDescriptor()).write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        }
    }
}
