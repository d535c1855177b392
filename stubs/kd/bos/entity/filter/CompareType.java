package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform: a compare type as filters show it: its id and name.
 */
public class CompareType {
    private final String id;
    private final LocaleString name;

    CompareType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
