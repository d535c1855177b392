/*
 * Mutable bean for a form link placed in an answer: the form to open, the record id to load and
 * the caption shown.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

/**
 * 回答中的表单标注：点击后打开的表单，及其数据 id（为空时打开新表单）与标题
 */
public class FormAnnotation {

    private String formId;
    /**
     * Empty or null means a blank new form is opened instead of an existing record.
     */
    private String pkId;
    private String caption;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
