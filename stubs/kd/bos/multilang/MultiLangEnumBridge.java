package kd.bos.multilang;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the host platform: an enum's text with its resource id; the text is the one language here.
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    public String getDescription() {
        return loadKDString();
    }
}
