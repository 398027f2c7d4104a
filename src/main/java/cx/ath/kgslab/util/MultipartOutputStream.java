/*
 * Builds a multipart/form-data request body and writes it to an OutputStream. Static helpers make
 * a boundary from the current time in hex, a URLConnection ready for output, and the matching
 * Content-Type value. Each writeField or writeFile call writes a delimiter line, the part headers,
 * a blank line, the part data and a CRLF. close writes the closing delimiter, then flushes and
 * closes the wrapped stream. The boundary given to the constructor must be the one passed to
 * getContentType, and close must be the last call.
 */
package cx.ath.kgslab.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * multipart/form-data 形式でリクエストの本文を書き出すストリーム。
 */
public class MultipartOutputStream {

    private static final String NEWLINE = "\r\n";

    private static final String PREFIX = "--";

    private OutputStream out = null;

    private String boundary = null;

    /**
     * @param os 書き出し先
     * @param boundary パートの区切り文字列
     */
    public MultipartOutputStream(OutputStream os, String boundary) {
        this.out = os;
        this.boundary = boundary;
    }

    /**
     * 区切り文字列を作成する。
     */
    public static String createBoundary() {
        // Twenty dashes followed by the clock in base 16, so a clock reading of 255 ms would give
        // twenty dashes plus "ff". Two calls in the same millisecond return the same string.
        return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
    }

    /**
     * 本文を POST するためのコネクションを作成する。
     */
    public static URLConnection createConnection(URL url) throws IOException {
        // doOutput lets the caller write the body through getOutputStream; for an http URL this
        // turns the request into a POST. setDefaultUseCaches(false) also changes the default for
        // connections opened later.
        URLConnection urlConn = url.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setDefaultUseCaches(false);
        return urlConn;
    }

    /**
     * Content-Type ヘッダの値を返す。
     */
    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * テキストのフィールドを UTF-8 で書き出す。
     */
    public void writeField(String name, String value) throws IOException {
        // The header ends in CRLF and writeHeader adds another, which gives the blank line between
        // the headers and the value.
        writeHeader("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE);
        write(value);
        write(NEWLINE);
    }

    /**
     * ファイルのフィールドを書き出す。
     */
    public void writeFile(String name, String contentType, String fileName, InputStream is)
    throws IOException {
        writeHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + NEWLINE
                + "Content-Type: " + contentType + NEWLINE);
        byte[] buf = new byte[4096];
        int len;
        // Copies the raw bytes unchanged in chunks of up to 4096 until read returns -1. The input
        // stream is left open for the caller.
        while ((len = is.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // The CRLF ends the part data before the next delimiter line.
        write(NEWLINE);
    }

    /**
     * 終わりの区切りを書き出して閉じる。
     */
    public void close() throws IOException {
        // The trailing "--" marks the final delimiter, so nothing may be written after it.
        write(PREFIX + boundary + PREFIX + NEWLINE);
        out.flush();
        out.close();
    }

    private void writeHeader(String header) throws IOException {
        // With boundary "abc" this writes "--abc\r\n", then the header, then "\r\n".
        write(PREFIX + boundary + NEWLINE + header + NEWLINE);
    }

    private void write(String str) throws IOException {
        // Every string, headers and file names included, goes out as UTF-8 bytes.
        out.write(str.getBytes("UTF-8"));
    }
}
