package kd.bos.entity;

/**
 * Stand-in for the host platform: a menu of an app: its id and the form it opens.
 */
public class AppMenuInfo {
    private final String id;
    private final String formId;

    public AppMenuInfo(String id, String formId) {
        this.id = id;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }
}
