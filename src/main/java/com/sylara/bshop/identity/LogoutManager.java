/*
 * Signs the user out. It posts the stored intUcid and strSt values to the logout endpoint, then
 * clears the in-memory UserInfo, the saved credentials, the validity flag in PrefsUtil and the
 * cookies. The local clearing runs right after the post call and does not depend on what the
 * callback later receives.
 */
package com.sylara.bshop.identity;

import android.content.Context;

import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.UserInfo;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public final class LogoutManager {
    private HttpLogCallback<BaseNetBean> callback;

    private static LogoutManager instance;

    /**
     * Synchronized, so two threads calling this first at the same time still share one instance.
     */
    public static synchronized LogoutManager getInstance(){
        if(instance == null){
            instance = new LogoutManager();
        }
        return instance;
    }

    public void logout(Context context){
        // The session values must be read here, before the PrefsUtil setters below set them to
        // null.
        Map queryMap = new HashMap<Object, Object>();
        queryMap.put("intUcid", PrefsUtil.getUcId(context));
        queryMap.put("strSt", PrefsUtil.getSt(context));
        // Built on the first logout and reused on later ones, because the singleton keeps it.
        if (callback == null) {
            callback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onFailure2(final Request request, final Response response,
                                       String str, String description) {
                    super.onFailure2(request, response, str, description);
                }

                @Override
                public void onComplete(final Request request,
                                       final Response response, BaseNetBean result) {
                    Logger.logInfo("Logout", response.toString());
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.LOGOUT, queryMap,
                callback, BaseNetBean.class, this);
        // Local sign-out: memory, then saved name, password, ids and validity flag, then cookies.
        UserInfo.getInstance().clearData();
        PrefsUtil.setUcId(context, null);
        PrefsUtil.setSt(context, null);
        PrefsUtil.setUcName(context, null);
        PrefsUtil.setUcPwd(context, null);
        PrefsUtil.setUcValid(context, false);
        //清空cookie
        AppUtils.clearCookies(context);
    }
}
