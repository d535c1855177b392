package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform: the filters' metadata: the compare types.
 */
public class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The compare type with that id, or null. */
    public CompareType getCompareTypeByCompareTypeId(String id) {
        CompareTypeEnum type = CompareTypeEnum.createCompareTypeEnum(id);
        return type == null ? null : new CompareType(type.getId(), new LocaleString(type.getName()));
    }
}
