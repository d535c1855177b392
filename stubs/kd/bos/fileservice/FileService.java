package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.Host;

/**
 * Stand-in for the host platform: a file service on a local folder (the setting file.folder); a file's path is
 * its place under the folder ("/app/form/pk/name").
 */
public class FileService {
    private static Path file(String path) {
        return Paths.get(Host.setting("file.folder"), path);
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
