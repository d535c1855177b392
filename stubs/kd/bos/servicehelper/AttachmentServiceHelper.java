package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.pdfbox.io.IOUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Stand-in for the host platform: attachments: a temp file is copied to the file service under its owner.
 */
public class AttachmentServiceHelper {
    /** Copies the temp file to the file service and returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName) {
        byte[] content;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            if (in == null) {
                throw new IllegalArgumentException("no temp file " + tempUrl);
            }
            content = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + fileName;
        return FileServiceFactory.getAttachmentFileService().upload(path, content);
    }
}
