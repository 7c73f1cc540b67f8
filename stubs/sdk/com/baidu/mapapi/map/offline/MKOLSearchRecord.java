/* Stand-in for the Baidu map SDK (offline maps): one city whose offline map can be downloaded. */
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public long dataSize;
    public int cityType;
}
