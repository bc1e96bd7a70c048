// Stand-in for VideoCompressor (com.vincent.videocompressor), written from the app's call
// (NewCompressTask): no re-encoding here, the "compressed" video is a copy of the source.
package com.vincent.videocompressor;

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
        try {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        if (listener != null) {
            listener.onProgress(100);
        }
        return true;
    }
}
