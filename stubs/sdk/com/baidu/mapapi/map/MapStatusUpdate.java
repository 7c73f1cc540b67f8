/* Stand-in for the Baidu map SDK: a change of map status; a centre-only update keeps the current zoom. */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    private final MapStatus status;
    private final boolean keepZoom;

    MapStatusUpdate(MapStatus status, boolean keepZoom) {
        this.status = status;
        this.keepZoom = keepZoom;
    }

    MapStatus applyTo(MapStatus current) {
        return keepZoom ? new MapStatus(status.target, current.zoom) : status;
    }
}
