package ru.ip.server.cache;

/**
 * The String-keyed counterpart of IntegerKeyCacheInterface: common key-based operations that
 * callers use to invalidate or reload a single cached record, or all of them. Keys are the cache's
 * own tags, often built with CacheUtils.getTagByKeys.
 */
public interface StringKeyCacheInterface {

    /**
     * In the caches here, put loads the record at once, while remove only drops it until the next
     * get.
     */
    public void put(String id);

    public void refresh(String id);

    public void remove(String id);

    public void invalidateAll();

}
