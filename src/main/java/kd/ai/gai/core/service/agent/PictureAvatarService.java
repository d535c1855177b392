/*
 * Resolves avatar paths for agents and copies the preset avatar images bundled as resources into
 * the file service. getPictureByAgentName picks a preset path from SystemAgentEnum, and
 * uploadPresetPicture2ImageServer turns a preset path into an uploaded file-service path while
 * returning any other path untouched.
 */
package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.io.IOUtils;

import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 智能体头像：系统智能体的预置头像；预置头像是随产品发布的图片（路径以预置前缀开头，图片文件在资源目录 avatars 下），
 * 上传到文件服务后使用
 */
public class PictureAvatarService {

    /** 预置头像的路径前缀 */
    public static final String PRESET_PREFIX = "/kingdee/";
    /** 随产品发布的预置头像图片所在的资源目录 */
    private static final String RESOURCE_FOLDER = "/avatars/";
    /** 预置头像在文件服务中的目录，其下保持预置路径（文件名中仍带背景色） */
    private static final String IMAGE_FOLDER = "/gai/gai_agent/picture";

    private PictureAvatarService() {
    }

    /**
     * 系统智能体（按其名称）的预置头像；不是系统智能体时为通用智能体的
     */
    public static String getPictureByAgentName(String agentName) {
        // Exact name match, where the first enum constant with that name wins. A name that matches
        // none, including null, falls back to the common agent.
        for (SystemAgentEnum agent : SystemAgentEnum.values()) {
            if (agent.getAgentName().equals(agentName)) {
                return agent.getPicture();
            }
        }
        return SystemAgentEnum.COMMON_AGENT.getPicture();
    }

    /**
     * 把预置头像上传到文件服务，返回其在文件服务中的路径（预置路径之前加上头像目录）；不是预置头像时原样返回
     */
    public static String uploadPresetPicture2ImageServer(String picture) {
        // Null and non-preset paths are returned as they are, so callers can pass any stored
        // avatar through this method.
        if (picture == null || !picture.startsWith(PRESET_PREFIX)) {
            return picture;
        }
        byte[] content;
        // Only the file name after the last / is looked up in the resource folder, e.g. a preset
        // path ending in /x/a.png reads /avatars/a.png. A missing resource returns the path
        // unchanged and uploads nothing.
        try (InputStream in = PictureAvatarService.class.getResourceAsStream(RESOURCE_FOLDER + picture.substring(picture.lastIndexOf('/') + 1))) {
            if (in == null) {
                return picture;
            }
            content = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new KDBizException(String.format("预置头像读取失败：%s", e.getMessage()));
        }
        // The full preset path is kept under the image folder. Each call uploads the image again,
        // and the method returns the file service's result.
        return FileServiceFactory.getAttachmentFileService().upload(IMAGE_FOLDER + picture, content);
    }
}
