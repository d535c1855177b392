package kd.bos.entity;

/**
 * Stand-in for the host platform: entity types by id, from the metadata files.
 */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return host.Metadata.type(entityId);
    }
}
