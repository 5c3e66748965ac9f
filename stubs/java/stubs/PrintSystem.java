/*
 * Stand-in for Android's print system (the print spooler and its dialog), which Robolectric does
 * not have: PrintManager.print takes the job and runs its adapter through start, layout with the
 * job's attributes, write to a file, and finish. The last job's name and attributes are kept so
 * that they can be looked at. Registered for every Robolectric run in
 * robolectric.properties.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class PrintSystem {
    public static volatile String jobName;
    public static volatile PrintAttributes jobAttributes;

    /** Runs the job at once and returns no PrintJob: nothing here tracks it further. */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // Unlike PrintManager.print, there is no check that the context is an activity; the
        // empty-name and null-adapter checks match it.
        if (TextUtils.isEmpty(printJobName)) throw new IllegalArgumentException("printJobName cannot be empty");
        if (adapter == null) throw new IllegalArgumentException("documentAdapter cannot be null");
        jobName = printJobName;
        // The given attributes go to layout unchanged; the real print system first shows its
        // dialog, where the user can change them.
        jobAttributes = attributes;
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { write(adapter); }
            @Override public void onLayoutFailed(CharSequence error) { adapter.onFinish(); }
        }, new Bundle());
        return null;
    }

    private static void write(PrintDocumentAdapter adapter) {
        try {
            File file = File.createTempFile("print-job", ".pdf");
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) { close(fd); adapter.onFinish(); }
                        @Override public void onWriteFailed(CharSequence error) { close(fd); adapter.onFinish(); }
                    });
        } catch (IOException e) {
            adapter.onFinish();
        }
    }

    private static void close(ParcelFileDescriptor fd) {
        try { fd.close(); } catch (IOException ignored) { }
    }
}
