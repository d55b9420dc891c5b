package util;

import android.content.Context;

import java.io.File;

/**
 * Finds a sample in the files folder that the bundled zip is unpacked into.
 */
public class AssetResolver {

    private final Context context;

    public AssetResolver(Context context) {
        this.context = context;
    }

    public String resolvePath(String assetPath) {
        return new File(context.getFilesDir(), assetPath).getAbsolutePath();
    }
}
