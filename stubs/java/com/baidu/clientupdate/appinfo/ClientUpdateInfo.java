// Stand-in for the Baidu client-update SDK's ClientUpdateInfo (no registry serves it): the offered version.
package com.baidu.clientupdate.appinfo;

import java.io.Serializable;

public class ClientUpdateInfo implements Serializable {
    public String mVercode;
    public String mIsForceUpdate;
    public String mChangelog;
}
