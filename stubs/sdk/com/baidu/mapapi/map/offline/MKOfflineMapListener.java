/* Stand-in for the Baidu map SDK (offline maps): told of offline-map events, e.g. each download step. */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
