// Stand-in for the Baidu Map SDK's OverlayOptions (no registry serves it): makes an Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay newOverlay();
}
