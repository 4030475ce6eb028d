// Stand-in for the Baidu client-update SDK's IClientUpdaterCallback (no registry serves it): result of an update check.
package com.baidu.clientupdate;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;

import org.json.JSONObject;

public interface IClientUpdaterCallback {
    void onCompleted(ClientUpdateInfo clientUpdateInfo, RuleInfo ruleInfo);

    void onError(JSONObject error);

    void onException(JSONObject exception);

    void onFetched(JSONObject json);
}
