package kd.bos.coderule.api;

/**
 * Stand-in for the host platform: the code rule of an entity.
 */
public class CodeRuleInfo {
    private final String entity;

    public CodeRuleInfo(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
