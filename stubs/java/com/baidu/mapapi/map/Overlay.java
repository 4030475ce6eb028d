// Stand-in for the Baidu Map SDK's Overlay (no registry serves it): something added to the map.
package com.baidu.mapapi.map;

public class Overlay {
}
