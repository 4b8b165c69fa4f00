/*
 * Builds a multipart/form-data body entirely in an in-memory buffer rather than streaming it. A
 * random boundary is fixed at construction, and addFilePart appends complete file parts to the
 * buffer. writeTo then appends the closing boundary and copies the whole buffer out, so every part
 * must be added before writeTo runs. getContentType supplies the header value that carries the
 * same boundary.
 */
package com.renralia.companion.account.network;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity {

    /**
     * A 64-character alphabet; 30 random picks from it form the boundary, which the code doesn't
     * check against the part contents.
     */
    private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private final String lineSeparator = "\r\n";

    private final String contentTypeHeader = "Content-Type: ";
    private final String contentDispositionHeader = "Content-Disposition: ";
    private final String textPlainType = "text/plain; charset=UTF-8";
    private final String octetStreamType = "application/octet-stream";

    private final byte[] binaryTransferHeader = ("Content-Transfer-Encoding: binary\r\n\r\n").getBytes();
    private final byte[] eightBitTransferHeader = ("Content-Transfer-Encoding: 8bit\r\n\r\n").getBytes();

    /**
     * Holds every byte written so far; the content length and getContent both read copies of it.
     */
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    private String boundary = null;

    public MultipartEntity() {
        boundary = generateBoundary();
    }

    private final String generateBoundary() {
        StringBuffer buf = new StringBuffer();
        Random rand = new Random();
        int count = 30;
        for (int i = 0; i < count; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buf.toString();
    }

    private void writeBoundaryLine() throws IOException {
        output.write(("--" + boundary + lineSeparator).getBytes());
    }

    /**
     * Each part is a boundary line, Content-Disposition with the name and file name, the
     * octet-stream type, binary transfer encoding followed by a blank line, the file bytes, then
     * CRLF. If the file can't be opened, the constructor throws before anything is written, and
     * the exception is only printed.
     */
    public void addFilePart(String paramName, File file) {
        InputStream dis = null;
        try {
            FileInputStream dataInputStream = new FileInputStream(file);
            dis = dataInputStream;
            writeBoundaryLine();
            output.write(buildPartHeader(paramName, file.getName()));
            output.write((contentTypeHeader + octetStreamType + lineSeparator).getBytes());
            output.write(binaryTransferHeader);

            int bytesRead = 0;
            final int BUFFERSIZE = 4096;
            byte[] buffer = new byte[BUFFERSIZE];

            // Copies the file in 4096-byte chunks until read returns -1 at end of file.
            while ((bytesRead = dis.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.write(lineSeparator.getBytes());
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(dis);
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private byte[] buildPartHeader(String paramName, String fileName) {
        StringBuilder buf = new StringBuilder();
        buf.append(contentDispositionHeader + "form-data; name=\""
                + paramName + "\"");

        // An empty file name leaves out the filename attribute, so name "file" gives just
        // form-data; name="file".
        if (!TextUtils.isEmpty(fileName)) {
            buf.append("; filename=\"" + fileName + "\"");
        }
        buf.append(lineSeparator);
        return buf.toString().getBytes();
    }


    @Override
    public long getContentLength() {
        // Before writeTo this excludes the closing boundary line, which is only added there.
        return output.toByteArray().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public boolean isChunked() {
        return false;
    }

    public boolean isRepeatable() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        // The closing line goes into the buffer itself, so each call adds another one; call this
        // once, after the last part.
        String endLine = "--" + boundary + "--" + lineSeparator;
        output.write(endLine.getBytes());
        outputStream.write(output.toByteArray());
    }

	
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public void consumeContent() {
        // isStreaming is always false, so this does nothing.
        if (isStreaming()) {
            throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
        }
    }

	
    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(output.toByteArray());
    }
}
