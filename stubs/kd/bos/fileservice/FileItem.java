package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Stand-in for the host platform: a file to upload to a file service: the path it goes to (which ends with its
 * name) and its content.
 */
public class FileItem {
    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
