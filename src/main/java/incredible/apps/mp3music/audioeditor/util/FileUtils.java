/*
 * Turns the intent an activity was started with into a file-system path. A "result_file" string
 * extra takes priority; otherwise the data Uri is used, then the EXTRA_STREAM Uri. A file Uri, a
 * Uri of this app's FileProvider and any other Uri (resolved by MediaLoaderUtils) each take their
 * own branch.
 */
package incredible.apps.mp3music.audioeditor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    // Path of the input file the activity was started with, or null when there is none.
    public static String getPath(Activity activity) {
        Intent intent = activity.getIntent();
        String path = intent.getStringExtra("result_file");
        if (path != null) {
            return path;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (Utils.FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            // This app's FileProvider Uri: /<root name>/<path relative to that root>
            String p = uri.getPath().substring(1);
            int slash = p.indexOf('/');
            String name = p.substring(0, slash);
            String relative = p.substring(slash + 1);
            File root;
            if ("external".equals(name)) {
                root = Environment.getExternalStorageDirectory();
            } else if ("cache".equals(name)) {
                root = activity.getCacheDir();
            } else {
                root = activity.getFilesDir();
            }
            return new File(root, relative).getPath();
        }
        return MediaLoaderUtils.getPath(activity, uri);
    }
}
