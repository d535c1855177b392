/*
 * Stores a file uploaded during a chat: moves the temporary file into the file service, records it
 * in gai_chat_file, and returns the caller's FileInfo updated with the new id and stored path.
 */
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对话中上传的文件：从临时文件存入文件服务并记录
 */
public class FileService {

    private static final String ENTITY_FILE = "gai_chat_file";

    private FileService() {
    }

    /**
     * 保存上传的临时文件，返回带 id、文件服务地址与预览地址的文件信息
     */
    public static FileInfo save(FileInfo fileInfo) {
        // The id is generated before the upload because it goes both into the file-service storage
        // call and into the record as its primary key.
        long id = DB.genLongId("t_gai_chat_file");
        String path = AttachmentServiceHelper.saveTempToFileService(fileInfo.getFileUrl(), "gai", ENTITY_FILE, id, fileInfo.getName());
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ENTITY_FILE);
        file.set("id", id);
        file.set("name", fileInfo.getName());
        file.set("filesize", fileInfo.getFileSize());
        file.set("filetype", fileInfo.getFileType());
        file.set("fileurl", path);
        SaveServiceHelper.save(new DynamicObject[]{file});
        fileInfo.setId(id);
        fileInfo.setFileUrl(path);
        // The preview address is set to the same stored path as the file address.
        fileInfo.setPreviewUrl(path);
        return fileInfo;
    }
}
