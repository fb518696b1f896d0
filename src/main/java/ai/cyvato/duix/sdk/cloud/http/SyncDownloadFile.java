/*
 * Fetches one URL on the calling thread and returns the body as text (UTF-8), or null when
 * the fetch fails or the status is not 200.
 */
package ai.cyvato.duix.sdk.cloud.http;

import ai.cyvato.duix.sdk.cloud.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Holds a single URL; each download call opens a new connection to it.
 */
public class SyncDownloadFile {

    private final String url;

    public SyncDownloadFile(String url) {
        this.url = url;
    }

    public String download() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 15 s. A timeout is caught below and turns
            // into null like any other failure.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200, such as 204 or 404, returns null and leaves the body
            // unread.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.w("SyncDownloadFile httpCode: " + conn.getResponseCode());
                return null;
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // All bytes are gathered first and decoded once, so a UTF-8 character split across
                // two 8192-byte reads still decodes correctly.
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            Logger.e("SyncDownloadFile error: " + e);
            return null;
        } finally {
            // disconnect runs on every path: after success, after a non-200 status and after an
            // exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
