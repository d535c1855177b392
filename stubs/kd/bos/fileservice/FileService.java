package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.pdfbox.io.IOUtils;

import host.Host;

/**
 * Stand-in for the host platform: a file service on a local folder (the setting file.folder, or a folder in it); a
 * file's path is its place under the folder ("/app/form/pk/name").
 */
public class FileService {
    /** The folder in file.folder, "" for file.folder itself. */
    private final String folder;

    FileService(String folder) {
        this.folder = folder;
    }

    private Path file(String path) {
        return Paths.get(Host.setting("file.folder"), folder, path);
    }

    /** Stores the content under the path and returns the path. */
    public String upload(String path, byte[] content) {
        try {
            Files.createDirectories(file(path).getParent());
            Files.write(file(path), content);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the item's content under its path and returns the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            return upload(item.getPath(), IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
