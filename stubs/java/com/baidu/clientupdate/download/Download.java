// Stand-in for the Baidu client-update SDK's Download (no registry serves it): one download's file and state.
package com.baidu.clientupdate.download;

import java.io.Serializable;

public class Download implements Serializable {
    public String mFileName;
    public DownloadState mState;

    public DownloadState getState() {
        return mState;
    }
}
