/*
 * Operations by integer record id that the id-keyed caches share.
 */
package ru.ip.server.cache;

public interface IntegerKeyCacheInterface {

    public void put(Integer recordId);

    public void refresh(Integer recordId);

    public void remove(Integer recordId);

    public void invalidateAll();

}
