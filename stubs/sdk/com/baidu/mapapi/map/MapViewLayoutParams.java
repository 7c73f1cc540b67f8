/* Stand-in for the Baidu map SDK: where a child view of MapView is pinned (a map point or a screen spot). */
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends ViewGroup.LayoutParams {
    public enum ELayoutMode {
        absoluteMode,
        mapMode
    }

    public LatLng position;
    public int alignX;
    public int alignY;
    public ELayoutMode layoutMode;

    /**
     * The size is always WRAP_CONTENT in this stub, and no screen point or y offset can be set,
     * unlike Baidu's builder.
     */
    MapViewLayoutParams(Builder builder) {
        super(WRAP_CONTENT, WRAP_CONTENT);
        position = builder.position;
        alignX = builder.alignX;
        alignY = builder.alignY;
        layoutMode = builder.layoutMode;
    }

    public static final class Builder {
        private LatLng position;
        private int alignX;
        private int alignY;
        private ELayoutMode layoutMode = ELayoutMode.mapMode;

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder align(int alignX, int alignY) {
            this.alignX = alignX;
            this.alignY = alignY;
            return this;
        }

        public Builder layoutMode(ELayoutMode mode) {
            layoutMode = mode;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(this);
        }
    }
}
