// Host stand-in: the entity metadata cache (types built from the metadata files).
package kd.bos.entity;

import kd.bos.host.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        return Store.type(name);
    }

    /**
     * Does nothing in this stub, unlike the platform, which drops the cached type so that the next
     * getDataEntityType call loads it again.
     */
    public static void removeCache(String name) {
    }
}
