/*
 * Copies the recognition models shipped in the assets (the CardRecognize folder and everything
 * under it) into the app's data directory, keeping their relative paths, so that the core finds
 * CardRecognize/BlurryDetectModels/<name>.xml there and the native checks can read the files by
 * path. Files already there are overwritten. A failed copy is only logged; the core then reports
 * the missing model when it looks for it.
 */
package core_a.core_a.core_a.core_b;

import android.content.res.AssetManager;

import com.miterio.loggercore.CGLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModelAssetCopier {

    public static final String MODEL_FOLDER = "CardRecognize";

    public final String dataDir;

    public ModelAssetCopier(String dataDir) {
        this.dataDir = dataDir;
    }

    public void copyModels(AssetManager assetManager) {
        try {
            copy(assetManager, MODEL_FOLDER);
        } catch (IOException e) {
            CGLogger.e("copy model assets fail: " + e.getMessage());
        }
    }

    /**
     * An asset path that lists children is a folder and is copied entry by entry; any other path
     * is a file, whose folders are made as it is written (so children listed as deeper relative
     * paths are copied too).
     */
    public final void copy(AssetManager assetManager, String path) throws IOException {
        String[] children = assetManager.list(path);
        if (children != null && children.length > 0) {
            for (String child : children) {
                copy(assetManager, path + "/" + child);
            }
            return;
        }
        File target = new File(dataDir, path);
        target.getParentFile().mkdirs();
        try (InputStream in = assetManager.open(path);
             OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
    }
}
