package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform: a column of a filter container: the field it filters on, in which entity.
 */
public class FilterColumn {
    private LocaleString caption;
    private String parentViewKey;
    private MainEntityType entityType;
    private String key;
    private String fieldName;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
