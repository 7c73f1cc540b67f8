/*
 * Stand-in for the Baidu map SDK (offline maps): offers a fixed list of five cities and simulates
 * their downloads, fetching nothing. After start(cityID), a Handler on the main looper raises the
 * ratio by 10 every 200 ms until 100 (status FINISHED), calling
 * onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID) on the main thread after each step.
 */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_NEW_OFFLINE = 0;
    public static final int TYPE_DOWNLOAD_UPDATE = 6;

    private static final long STEP_MILLIS = 200;
    private static final int STEP_RATIO = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, MKOLUpdateElement> elements = new LinkedHashMap<>();
    private final Map<Integer, Runnable> pendingSteps = new HashMap<>();
    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<>();
        list.add(record(131, "北京市", 98_304_000L));
        list.add(record(289, "上海市", 87_040_000L));
        list.add(record(257, "广州市", 61_440_000L));
        list.add(record(340, "深圳市", 52_224_000L));
        list.add(record(179, "杭州市", 47_104_000L));
        return list;
    }

    private static MKOLSearchRecord record(int cityID, String cityName, long dataSize) {
        MKOLSearchRecord r = new MKOLSearchRecord();
        r.cityID = cityID;
        r.cityName = cityName;
        r.dataSize = dataSize;
        r.cityType = 2;
        return r;
    }

    private MKOLSearchRecord findCity(int cityID) {
        for (MKOLSearchRecord r : getOfflineCityList()) {
            if (r.cityID == cityID) {
                return r;
            }
        }
        return null;
    }

    /** False for an unknown city; a finished or running download is left as it is. */
    public boolean start(final int cityID) {
        MKOLSearchRecord city = findCity(cityID);
        if (city == null) {
            return false;
        }
        // The element survives pause, so a later start picks up from the ratio it kept: a city
        // paused at 40 needs six more steps, 1.2 s, to reach 100, and nothing is downloaded.
        MKOLUpdateElement e = elements.get(cityID);
        if (e == null) {
            e = new MKOLUpdateElement();
            e.cityID = cityID;
            e.cityName = city.cityName;
            elements.put(cityID, e);
        }
        if (e.status == MKOLUpdateElement.FINISHED || pendingSteps.containsKey(cityID)) {
            return true;
        }
        e.status = MKOLUpdateElement.DOWNLOADING;
        final MKOLUpdateElement element = e;
        Runnable step = new Runnable() {
            @Override
            public void run() {
                // Each step only adds 10 to a counter, so a fresh download here always finishes
                // after ten steps, about 2 s, whatever its dataSize, while the real SDK's progress
                // follows the data it actually fetches.
                element.ratio = Math.min(100, element.ratio + STEP_RATIO);
                if (element.ratio >= 100) {
                    element.status = MKOLUpdateElement.FINISHED;
                    pendingSteps.remove(cityID);
                } else {
                    handler.postDelayed(this, STEP_MILLIS);
                }
                if (listener != null) {
                    listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
                }
            }
        };
        pendingSteps.put(cityID, step);
        handler.postDelayed(step, STEP_MILLIS);
        return true;
    }

    public boolean pause(int cityID) {
        Runnable step = pendingSteps.remove(cityID);
        if (step == null) {
            return false;
        }
        handler.removeCallbacks(step);
        elements.get(cityID).status = MKOLUpdateElement.SUSPENDED;
        return true;
    }

    public boolean remove(int cityID) {
        Runnable step = pendingSteps.remove(cityID);
        if (step != null) {
            handler.removeCallbacks(step);
        }
        return elements.remove(cityID) != null;
    }

    /** A copy of the city's state, or null if its download was never started. */
    public MKOLUpdateElement getUpdateInfo(int cityID) {
        MKOLUpdateElement e = elements.get(cityID);
        return e == null ? null : copy(e);
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        ArrayList<MKOLUpdateElement> list = new ArrayList<>();
        for (MKOLUpdateElement e : elements.values()) {
            list.add(copy(e));
        }
        return list;
    }

    private static MKOLUpdateElement copy(MKOLUpdateElement e) {
        MKOLUpdateElement c = new MKOLUpdateElement();
        c.cityID = e.cityID;
        c.cityName = e.cityName;
        c.ratio = e.ratio;
        c.status = e.status;
        return c;
    }

    /** Stops all pending download steps; running downloads are left SUSPENDED. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        for (Integer cityID : pendingSteps.keySet()) {
            elements.get(cityID).status = MKOLUpdateElement.SUSPENDED;
        }
        pendingSteps.clear();
        listener = null;
    }
}
