package ru.ip.server.cache;

import ru.ip.server.entity.EntityDTO;

// It is assumed that a single cache can store data from multiple entities.
// This interface is used to keep the cache data actual when entities change.
public interface EntityCacheInterface {
    void refreshByEntity(EntityDTO entityDTO);
    void removeByEntity(EntityDTO entityDTO);
    void invalidateAll();
}
