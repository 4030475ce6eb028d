package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class UserInfoBean extends BaseNetBean {
    public Data data;

    /**
     * An empty field leaves the shown value as it is; dialog comes only while no wallet is bound.
     */
    @Keep
    public static class Data {
        public String avatar;
        public String displayName;
        public String account;
        public String inviteCode;
        /**
         * 绑定的钱包名称
         */
        public String wallet;
        /**
         * "0" 未认证, "1" 待完善, "2" 已绑定
         */
        public String authStatus;
        public DialogBannerBean.Key dialog;
    }
}
