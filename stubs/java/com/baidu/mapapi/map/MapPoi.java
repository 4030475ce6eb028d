// Stand-in for the Baidu Map SDK's MapPoi (no registry serves it): the stand-in map shows no POIs.
package com.baidu.mapapi.map;

public class MapPoi {
}
