/*
 * Holds a source filename and a changeable output name next to an already-open input stream, and
 * closing this object closes that stream.
 */
package com.daldatix.analytics;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/***
 * Represents a fetched file together with its contents and output name.
 */
public class FetchedFile implements Closeable {
    private final String filename;
    private final InputStream contents;
    private String outputName;

    /**
     * The given stream is stored as is, not opened or read here.
     */
    public FetchedFile(String filename, String outputName, FileInputStream fis) {
        this.filename = filename;
        contents = fis;
        this.outputName = outputName;
    }

    public String getFilename() {
        return filename;
    }

    public InputStream getContents() {
        return contents;
    }

    @Override
    public void close() throws IOException {
        // getContents hands out this same stream, so it cannot be read once this object is closed.
        contents.close();
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }
}
