// Stand-in for VideoCompressor (com.vincent.videocompressor), written from the app's call
// (NewCompressTask): no re-encoding here, the "compressed" video is a copy of the source.
package com.vincent.videocompressor;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoController {

    public interface CompressProgressListener {
        void onProgress(float percent);
    }

    private static final VideoController instance = new VideoController();

    public static VideoController getInstance() {
        return instance;
    }

    /** Copies src to dest; true when done. quality is ignored. */
    public boolean convertVideo(String src, String dest, int quality, CompressProgressListener listener) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
            close(out);
        }
        if (listener != null) {
            listener.onProgress(100);
        }
        return true;
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
