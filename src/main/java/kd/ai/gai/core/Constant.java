/*
 * Holds constants in nested holder classes; RepoInfo lists the file types a knowledge repository
 * can process, checked against an uploaded file's MIME type in list order.
 */
package kd.ai.gai.core;

import java.util.Arrays;
import java.util.List;

/**
 * 常量
 */
public class Constant {

    private Constant() {
    }

    /**
     * 知识库
     */
    public static class RepoInfo {
        /**
         * 可处理的文件类型：按上传文件类型（MIME）包含的先后匹配，长的写在前面
         */
        public static final List<String> handle_file_type = Arrays.asList("json", "pdf", "html", "markdown", "plain");

        private RepoInfo() {
        }
    }
}
