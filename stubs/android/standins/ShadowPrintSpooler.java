package standins;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Android's print spooler, which Robolectric lacks (its PrintManager.print never
 * calls the adapter). It takes the job that print() is given and drives the app's
 * PrintDocumentAdapter as Android does: onStart, then a layout and a write for the preview and
 * again for the printer (US letter, colour), then onFinish. The document goes to a file.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    private static File lastDocument;

    /** The file that the last job's adapter wrote, or null before any job. */
    public static File lastDocument() {
        return lastDocument;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        PrintAttributes letter = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("standin", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        try {
            File document = File.createTempFile("printjob", ".pdf");
            documentAdapter.onStart();
            PrintAttributes old = attributes;
            for (int pass = 0; pass < 2 && layoutAndWrite(documentAdapter, old, letter, document); pass++) {
                old = letter;
            }
            documentAdapter.onFinish();
            lastDocument = document;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** One layout and, when it finishes, a write of all pages; false when either did not finish. */
    private static boolean layoutAndWrite(PrintDocumentAdapter adapter, PrintAttributes oldAttributes,
                                          PrintAttributes newAttributes, File document) throws IOException {
        final PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        adapter.onLayout(oldAttributes, newAttributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        laidOut[0] = info;
                    }
                }, new Bundle());
        if (laidOut[0] == null) {
            return false;
        }
        final boolean[] written = new boolean[1];
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(document,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = true;
                        }
                    });
        }
        return written[0];
    }
}
