package kd.bos.fileservice;

/**
 * Stand-in for the host platform: the file services; attachments are files in the folder the setting file.folder
 * names, images in its folder "image".
 */
public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService("");
    private static final FileService IMAGES = new FileService("image");

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return IMAGES;
    }
}
