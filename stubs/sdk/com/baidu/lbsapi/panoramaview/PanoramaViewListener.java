/* Stand-in for the Baidu panorama SDK: events of a PanoramaView. */
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {
    void onMoveStart();

    void onMoveEnd();

    void onMessage(String message, int type);

    void onLoadPanoramaEnd(String json);

    void onLoadPanoramaBegin();

    void onLoadPanoramaError(String error);

    void onDescriptionLoadEnd(String json);

    void onCustomMarkerClick(String key);
}
