/*
 * User authorization response with a status, message text, a URL and passport info. Per the field
 * note, userStatus 0 and 1 both lead to the address endpoint.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class UserAuthBean extends BaseNetBean {
    public UserAuthDataBean data;

    @Keep
    public class UserAuthDataBean implements Serializable {
        public String statusMsg;//文案
        public String url;
        public int userStatus;//用户状态 0 没有产品引导注册 1：引导注册，引导签约，0，1都走地址接口
        public PassPortInfo passportInfo;

    }

    /**
     * Passport id and name, shown in the sample as 0 and default.
     */
    @Keep    public class PassPortInfo {

        /**
         * passportId : 0
         * passportName : default
         */

        public int passportId;
        public String passportName;

    }
}
