package app.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads text files bundled as assets. A file that cannot be read gives an empty text.
 */
public class AssetFileHelper {

    private final Context context;

    public AssetFileHelper(Context context) {
        this.context = context;
    }

    public String readAsset(String name) {
        return readFile(name, true);
    }

    /**
     * Reads path from the assets when fromAssets is true, else from the file system.
     */
    public String readFile(String path, boolean fromAssets) {
        try (InputStream in = fromAssets ? context.getAssets().open(path) : new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
