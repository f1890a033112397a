/*
 * Appends one-line key=value diagnostic records for image sync to a file under the app's files
 * directory, and lets callers read them back or delete them. Every value passes through field,
 * imageValue, urlValue or exceptionValue, which flatten line breaks, strip URL queries, mask
 * password or token pairs and cap length before writing. The log rolls over to a single ".1" file
 * once the next line would pass 256 KB, so at most two files exist. read returns the older file
 * first. record, read and clear all hold one static lock, so they do not interleave within the
 * process.
 */
package com.teldetro.pos.techicalservices.sync;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageSyncDiagnosticLog {
    private static final String DIRECTORY = "diagnostics";
    private static final String FILE_NAME = "image-sync.log";
    private static final long MAX_BYTES = 256L * 1024;
    private static final Object LOCK = new Object();

    private ImageSyncDiagnosticLog() {}

    /**
     * A null productId or a negative httpStatus is written as "-". Any write failure, including a
     * missing directory, is dropped, so the call never throws to the caller.
     */
    public static void record(Context context, String event, Integer productId, String pic,
                              String imageUrl, int httpStatus, String error, Throwable exception,
                              String localPath, String result) {
        if (context == null) return;
        String line = timestamp() + " event=" + field(event)
            + " product_id=" + (productId == null ? "-" : productId)
            + " pic=" + imageValue(pic)
            + " image_url=" + urlValue(imageUrl)
            + " http_status=" + (httpStatus < 0 ? "-" : httpStatus)
            + " error=" + field(error)
            + " exception=" + exceptionValue(exception)
            + " local_path=" + field(localPath)
            + " result=" + field(result) + "\n";
        synchronized (LOCK) {
            File file = logFile(context);
            try {
                File parent = file.getParentFile();
                // mkdirs can return false when the directory appeared in the meantime, so
                // isDirectory is checked before giving up.
                if (!parent.exists() && !parent.mkdirs() && !parent.isDirectory()) return;
                // The size check uses the line's char count, not its UTF-8 byte count, so lines
                // with multibyte characters can leave the file slightly over MAX_BYTES.
                rotateIfNeeded(file, line.length());
                FileOutputStream out = new FileOutputStream(file, true);
                try {
                    out.write(line.getBytes("UTF-8"));
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception ignored) {
                // Diagnostic write failures are ignored.
            }
        }
    }

    /**
     * Returns the rotated file's contents followed by the current file's, oldest lines first. If
     * both files are absent or empty, it returns a fixed placeholder message.
     */
    public static String read(Context context) {
        synchronized (LOCK) {
            StringBuilder out = new StringBuilder();
            appendFile(out, rotatedFile(context));
            appendFile(out, logFile(context));
            return out.length() == 0
                ? "ยังไม่มี Image Sync Log"
                : out.toString();
        }
    }

    /**
     * Deletes both files; the results of the delete calls are not checked.
     */
    public static void clear(Context context) {
        synchronized (LOCK) {
            File current = logFile(context);
            File previous = rotatedFile(context);
            if (current.exists()) current.delete();
            if (previous.exists()) previous.delete();
        }
    }

    /**
     * A missing file never rotates. Example: with 262,100 bytes already in the file and a 200-char
     * line, 262,300 exceeds 262,144. The file is renamed to image-sync.log.1, replacing any
     * earlier one, and the next write starts a fresh file.
     */
    private static void rotateIfNeeded(File file, int incomingBytes) {
        if (!file.exists() || file.length() + incomingBytes <= MAX_BYTES) return;
        File rotated = new File(file.getParentFile(), FILE_NAME + ".1");
        if (rotated.exists()) rotated.delete();
        file.renameTo(rotated);
    }

    private static void appendFile(StringBuilder out, File file) {
        // A missing file or a directory adds nothing. A read failure appends a fixed one-line
        // notice instead of the contents.
        if (!file.isFile()) return;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
            out.append(new String(buffer.toByteArray(), "UTF-8"));
        } catch (Exception ignored) {
            out.append("ไม่สามารถอ่าน Image Sync Log ได้\n");
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    private static File logFile(Context context) {
        return new File(new File(context.getApplicationContext().getFilesDir(), DIRECTORY), FILE_NAME);
    }

    private static File rotatedFile(Context context) {
        return new File(logFile(context).getParentFile(), FILE_NAME + ".1");
    }

    private static String timestamp() {
        // Builds a new formatter on each call in the default time zone; Locale.US keeps the digits
        // ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * http and https values go through urlValue. A data: URI or any value over 2048 chars is
     * replaced by a length-only marker such as "<image-data-redacted:length=5000>". Anything else
     * goes through field.
     */
    private static String imageValue(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            return urlValue(normalized);
        }
        if (normalized.startsWith("data:") || normalized.length() > 2048) {
            return "<image-data-redacted:length=" + normalized.length() + ">";
        }
        return field(normalized);
    }

    private static String urlValue(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() == 0) return "-";
        try {
            URL url = new URL(normalized);
            URL redacted = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
            return field(redacted.toExternalForm());
        } catch (Exception ignored) {
            // When the value does not parse as a URL, the values of token=, password= and similar
            // pairs are masked instead.
            return field(normalized.replaceAll("(?i)(token|password|passwd|pwd|secret|authorization)=[^&\\s]+", "$1=<redacted>"));
        }
    }

    /**
     * Follows at most four links of the cause chain, for example "IOException:timeout <-
     * SocketException:reset". A null message shows as "-".
     */
    private static String exceptionValue(Throwable throwable) {
        if (throwable == null) return "-";
        StringBuilder out = new StringBuilder();
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 4) {
            if (out.length() > 0) out.append(" <- ");
            out.append(current.getClass().getSimpleName()).append(':').append(field(current.getMessage()));
            current = current.getCause();
            depth += 1;
        }
        return out.toString();
    }

    private static String field(String value) {
        // A null or blank value becomes "-". The query is stripped before the key masking runs,
        // and the output is capped at 1200 chars plus "<truncated>".
        String normalized = value == null || value.trim().length() == 0 ? "-" : value.trim();
        normalized = normalized.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
        normalized = normalized.replaceAll("(?i)(https?://[^\\s?]+)\\?[^\\s]+", "$1?<query-redacted>");
        normalized = normalized.replaceAll("(?i)(password|passwd|pwd|token|secret|authorization)\\s*[:=]\\s*[^ ,;]+", "$1=<redacted>");
        if (normalized.length() > 1200) return normalized.substring(0, 1200) + "<truncated>";
        return normalized;
    }
}
