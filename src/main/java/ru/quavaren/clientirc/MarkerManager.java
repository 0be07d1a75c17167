/*
 * Keeps at most one map marker per owner, keyed by the owner name lowercased with Locale.ROOT, so
 * "Steve" and "steve" share one slot and a later set replaces the earlier marker. Markers older
 * than five minutes are not removed on a timer; they are dropped only when active() is next
 * called.
 */
package ru.quavaren.clientirc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MarkerManager {

    public record Marker(String owner, String dimensionId, double x, double y, double z, long createdAtMs) {}

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long EXPIRY_MS = 5 * 60 * 1000L;
    private static final ConcurrentHashMap<String, Marker> MARKERS = new ConcurrentHashMap<>();

    private MarkerManager() {}

    public static void set(Marker marker) {
        if (marker == null || marker.owner() == null || marker.owner().isBlank()) return;
        MARKERS.put(marker.owner().toLowerCase(Locale.ROOT), marker);
    }

    public static void remove(String owner) {
        if (owner == null || owner.isBlank()) return;
        MARKERS.remove(owner.toLowerCase(Locale.ROOT));
    }

    public static void clear() {
        MARKERS.clear();
    }

    /**
     * Builds a snapshot list and deletes stale entries through the iterator as it walks the map. A
     * marker exactly 300000 ms old is still returned, and one a millisecond older is removed.
     */
    public static Collection<Marker> active() {
        long now = System.currentTimeMillis();
        ArrayList<Marker> out = new ArrayList<>(MARKERS.size());
        Iterator<Map.Entry<String, Marker>> it = MARKERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Marker> e = it.next();
            if (now - e.getValue().createdAtMs() > EXPIRY_MS) {
                it.remove();
            } else {
                out.add(e.getValue());
            }
        }
        return out;
    }

    public static long expiryMs() {
        return EXPIRY_MS;
    }
}
