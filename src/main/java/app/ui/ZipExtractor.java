package app.ui;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip stream into a folder on a background thread and reports through ProgressListener.
 */
public class ZipExtractor {
    private ProgressListener listener;
    private InputStream input;
    private String destination;

    public ZipExtractor(InputStream input, String destination) {
        this.input = input;
        this.destination = destination;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void extract() {
        // Each call starts a new task on the same input stream, which a single run consumes.
        new ExtractTask().execute(input, destination);
    }

    public interface ProgressListener {
        /**
         * type is always 0 here.
         */
        void onProgress(int count, int type);
        void onDone(int count);
        void onError(String errorMsg);
    }

    private class ExtractTask extends AsyncTask {
        private int extractedCount = 0;

        private void extractEntry(final ZipInputStream zipInputStream,
                                  ZipEntry entry,
                                  String outputFolder) throws IOException {

            File saveFile = new File(outputFolder, entry.getName());

            // Rejects entries, folders too, whose canonical path leaves the output folder, such as
            // names containing "../", before any folder is made. The exception ends the whole
            // extraction.
            if (!saveFile.getCanonicalPath().startsWith(new File(outputFolder).getCanonicalPath() + File.separator)) {
                throw new SecurityException("Security Error while unzipping files!");
            }

            if (entry.isDirectory()) {
                // create directory with zipped name
                ensureDir(saveFile);
            } else {
                // create all non exists folders - else you will hit FileNotFoundException for
                // compressed folder
                File parent = saveFile.getParentFile();
                if( !parent.exists() ) {
                    ensureDir(saveFile.getParentFile());
                }

                // Reading stops at the end of the current entry. zis is not closed because that
                // would close the zip stream needed for the next entries.
                final BufferedInputStream zis = new BufferedInputStream(zipInputStream);
                final BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(saveFile));

                int size;
                byte[] buffer = new byte[1024];
                try {
                    while ((size = zis.read(buffer, 0, buffer.length)) >= 0) {
                        fos.write(buffer, 0, size);
                    }
                } finally {
                    // Closed in finally so a failed read still releases the output file.
                    fos.close();
                }
            }
        }

        private void ensureDir(File f) {
            if (f.exists()) return;
            if (!f.mkdirs()) {
                // The exception is caught in doInBackground and its message is reported as an
                // error.
                throw new RuntimeException("Can not create dir " + f);
            }
        }

        @Override
        protected String doInBackground(Object[] params) {
            InputStream archiveStream = (InputStream) params[0];
            String outPath = (String) params[1];
            // The zip stream, and the input under it, is closed on failure too.
            try (ZipInputStream zipStream = new ZipInputStream(archiveStream)) {
                ZipEntry ze;
                while ((ze = zipStream.getNextEntry()) != null) {
                    extractEntry(zipStream, ze, outPath);
                    extractedCount++;
                    // Called on the background thread. The count includes directory entries.
                    listener.onProgress(extractedCount, 0);
                }
            } catch (Exception e) {
                // Any failure stops extraction, and files already written stay on disk. A failure
                // without a message is still reported as one.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread; null means success.
            reportResult((String) o);
        }

        protected void reportResult(String error) {
            if (error == null) {
                // onDone receives 0, not the entry count; per-entry totals come only through
                // onProgress.
                listener.onDone(0);
            }
            else {
                listener.onError(error);
            }
        }
    }
}
