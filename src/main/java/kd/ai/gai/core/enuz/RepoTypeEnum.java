/*
 * Knowledge base types, each with a stored id and a name. getName turns a stored id into display
 * text.
 */
package kd.ai.gai.core.enuz;

/**
 * 知识库类型：保存在知识库的 type 中的 id，及其名称
 */
public enum RepoTypeEnum {
    QA("qa", "问答知识库"),
    KD_CODE_GEN("kd_code_gen", "代码生成知识库");

    private final String id;
    private final String name;

    RepoTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * 类型 id 的名称，类型未知时为 id 本身
     */
    public static String getName(String id) {
        // Case-sensitive match. An unknown id comes back as itself, and a null id comes back as
        // null.
        for (RepoTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type.name;
            }
        }
        return id;
    }
}
