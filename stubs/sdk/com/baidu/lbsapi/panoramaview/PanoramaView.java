/*
 * Stand-in for the Baidu panorama SDK: an empty FrameLayout that keeps the requested point and
 * heading. It has no panorama imagery, so every setPanorama call ends in onLoadPanoramaError.
 */
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PanoramaView extends FrameLayout {
    public enum ImageDefinition {
        ImageDefinitionLow,
        ImageDefinitionMiddle,
        ImageDefinitionHigh
    }

    private PanoramaViewListener listener;
    private boolean showTopoLink;
    private ImageDefinition imageLevel = ImageDefinition.ImageDefinitionMiddle;
    private double panoramaLng;
    private double panoramaLat;
    private float panoramaHeading;

    public PanoramaView(Context context) {
        super(context);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The link flag and image level set here are stored but never read, so unlike the Baidu view
     * they change nothing shown.
     */
    public void setShowTopoLink(boolean show) {
        showTopoLink = show;
    }

    public void setPanoramaImageLevel(ImageDefinition level) {
        imageLevel = level;
    }

    public void setPanoramaViewListener(PanoramaViewListener listener) {
        this.listener = listener;
    }

    public void setPanorama(double lng, double lat) {
        panoramaLng = lng;
        panoramaLat = lat;
        if (listener != null) {
            listener.onLoadPanoramaBegin();
            listener.onLoadPanoramaError("no panorama imagery in this stand-in");
        }
    }

    public void setPanoramaHeading(float heading) {
        panoramaHeading = heading;
    }

    public double getPanoramaLng() {
        return panoramaLng;
    }

    public double getPanoramaLat() {
        return panoramaLat;
    }

    public float getPanoramaHeading() {
        return panoramaHeading;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
    }
}
