package standins;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's media scanner, which Robolectric's MediaScannerConnection never answers.
 * scanFile gives each scanned file a media id (the same one each time it is scanned again) and
 * answers the listener with the file's content Uri, from a thread of its own as Android does.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    private static final Map<String, Long> mediaIds = new HashMap<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Long id = mediaIds.computeIfAbsent(path, p -> (long) mediaIds.size() + 1);
            if (callback != null) {
                new Thread(() -> callback.onScanCompleted(path,
                        ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id))).start();
            }
        }
    }
}
