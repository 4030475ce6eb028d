// Stand-in for the Baidu client-update SDK's ClientUpdater (no registry serves it): there is no update server, so it reports no update.
package com.baidu.clientupdate;

import android.content.Context;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;

public class ClientUpdater {
    private static ClientUpdater instance;

    public static synchronized ClientUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new ClientUpdater();
        }
        return instance;
    }

    public void setOsName(String osName) {
    }

    public void setTypeId(String typeId) {
    }

    public void setFrom(String from) {
    }

    public void setUseCFG(boolean useCfg) {
    }

    public void addParamValue(String key, String value) {
    }

    /** Reports at once that no update is offered (no update info). */
    public void appLaunchedCheckUpdate(IClientUpdaterCallback callback) {
        callback.onCompleted(null, null);
    }

    /** No update is ever offered, so there is nothing to download; does nothing. */
    public void startDownload(ClientUpdateInfo info, RuleInfo ruleInfo) {
    }
}
