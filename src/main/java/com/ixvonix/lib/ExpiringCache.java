package com.ixvonix.lib;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries expire a set duration after they were put. An expired entry is removed
 * when it is next read through get or containsKey, and the listener then hears of it.
 */
public class ExpiringCache<K, V> extends ConcurrentHashMap<K, V> {

    public interface RemovalListener<K> {
        void onEntryRemoved(K key, Object value, Map map);
    }

    private final RemovalListener<K> listener;
    /**
     * Put time per key in elapsedRealtime ms; a key without one never expires.
     */
    private final ConcurrentHashMap<Object, Long> putTimes = new ConcurrentHashMap<>();
    private volatile long expireDuration;

    public ExpiringCache(RemovalListener<K> listener, long expireDuration) {
        this.listener = listener;
        this.expireDuration = expireDuration;
    }

    /**
     * The new duration applies to entries already held as well, counted from their put.
     */
    public void setExpireDuration(long expireDuration) {
        this.expireDuration = expireDuration;
    }

    @Override
    public V put(K key, V value) {
        putTimes.put(key, SystemClock.elapsedRealtime());
        return super.put(key, value);
    }

    /**
     * Only get and containsKey apply expiry; iteration, size and other reads still see expired
     * entries.
     */
    @Override
    public V get(Object key) {
        expireIfNeeded(key);
        return super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        expireIfNeeded(key);
        return super.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        putTimes.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        putTimes.clear();
        super.clear();
    }

    @SuppressWarnings("unchecked")
    private void expireIfNeeded(Object key) {
        // Guards putTimes.get, which throws on a null key.
        Long putTime = key != null ? putTimes.get(key) : null;
        // Example: duration 1000, put at 5000: a read at 5999 keeps the entry, one at 6000 removes
        // it.
        if (putTime == null || SystemClock.elapsedRealtime() - putTime < expireDuration) {
            return;
        }
        V value = super.get(key);
        // Only the reader that removes the entry tells the listener.
        if (value != null && super.remove(key, value)) {
            // Removes only this put's time, so a value put again meanwhile keeps its newer time.
            putTimes.remove(key, putTime);
            if (listener != null) {
                listener.onEntryRemoved((K) key, value, this);
            }
        }
    }
}
