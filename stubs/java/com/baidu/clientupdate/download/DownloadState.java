// Stand-in for the Baidu client-update SDK's DownloadState (no registry serves it): the states the app checks.
package com.baidu.clientupdate.download;

public enum DownloadState {
    DOWNLOADING, PAUSE, CANCEL, FINISH
}
