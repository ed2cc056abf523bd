/*
 * Writes each part as a boundary line, headers, a blank line, the content and a CRLF, and finish()
 * adds the closing boundary. The constructor configures the connection and opens its output
 * stream, so every add call comes after it and finish() comes last. Only content bytes count
 * toward progress, not headers or boundaries.
 */
package com.ralnotor.troposphere.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * Posts a multipart/form-data body over an HttpURLConnection, streamed in chunks; the listener
 * hears how many bytes of the parts' contents are sent. cancel() aborts the upload.
 */
public class MultipartUtility {
    /** Hears the bytes of the parts' contents sent so far. */
    public interface ProgressListener {
        void transferred(long bytes);
    }

    /**
     * Multipart lines must end with CRLF.
     */
    private static final String LINE = "\r\n";
    /**
     * The boundary changes per instance because it is derived from nanoTime.
     */
    private final String boundary = "----troposphere" + Long.toHexString(System.nanoTime());
    private final ProgressListener listener;
    private final HttpURLConnection connection;
    private final Charset charset;
    private final OutputStream out;
    /**
     * The running total of content bytes; the listener gets this total, not the size of each
     * chunk.
     */
    private long transferred;
    /**
     * volatile so that a cancel() on another thread is seen by the next write().
     */
    private volatile boolean cancelled;

    public MultipartUtility(ProgressListener listener, HttpURLConnection connection, String charset) throws IOException {
        this.listener = listener;
        this.connection = connection;
        this.charset = Charset.forName(charset);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // In chunked mode the body needs no Content-Length and isn't buffered whole.
        connection.setChunkedStreamingMode(8192);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the stream ends the request setup, so the properties above must already be set.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value, String contentType) throws IOException {
        header("form-data; name=\"" + name + "\"", contentType + "; charset=" + charset.name());
        byte[] data = value.getBytes(charset);
        write(data, data.length, true);
        write(LINE.getBytes(charset), LINE.length(), false);
    }

    /** A file part read to its end (the stream is closed). */
    public void addFilePart(String name, InputStream in, String contentType, String fileName) throws IOException {
        header("form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"", contentType);
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // Progress comes once per read. A 20000-byte file read in full buffers reports 8192,
            // 16384, then 20000.
            for (int n; (n = input.read(buffer)) > 0; ) {
                write(buffer, n, true);
            }
        }
        write(LINE.getBytes(charset), LINE.length(), false);
    }

    /** Ends the body; the answer is then read from the connection. */
    public void finish() throws IOException {
        byte[] end = ("--" + boundary + "--" + LINE).getBytes(charset);
        write(end, end.length, false);
        out.close();
    }

    public void cancel() {
        cancelled = true;
        // Disconnecting can make a write that is blocked right now fail. Any later write throws
        // through the cancelled check.
        connection.disconnect();
    }

    private void header(String disposition, String contentType) throws IOException {
        byte[] header = ("--" + boundary + LINE + "Content-Disposition: " + disposition + LINE
                + "Content-Type: " + contentType + LINE + LINE).getBytes(charset);
        write(header, header.length, false);
    }

    private void write(byte[] data, int length, boolean content) throws IOException {
        // Checked before every chunk, so cancelling stops the upload at the next chunk.
        if (cancelled) {
            throw new IOException("Upload cancelled");
        }
        out.write(data, 0, length);
        if (content) {
            transferred += length;
            listener.transferred(transferred);
        }
    }
}
