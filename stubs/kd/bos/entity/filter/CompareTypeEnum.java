package kd.bos.entity.filter;

/**
 * Stand-in for the host platform: the compare types of filters, by id.
 */
public enum CompareTypeEnum {
    EQUAL("=", "等于"), NOTEQUAL("!=", "不等于"), GREATER(">", "大于"), GREATEROREQUAL(">=", "大于或等于"),
    LESS("<", "小于"), LESSOREQUAL("<=", "小于或等于"), ISNULL("isnull", "为空"), ISNOTNULL("isnotnull", "不为空");

    private final String id;
    private final String name;

    CompareTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /** The compare type with that id, or null. */
    public static CompareTypeEnum createCompareTypeEnum(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
