package kd.bos.fileservice;

/**
 * Stand-in for the host platform: the file services; attachments are files in the folder the setting file.folder
 * names.
 */
public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
