/*
 * Update check response carrying the version, description, download URL, package signature, and
 * force and require flags as integers. The field notes describe the server's parameters, such as
 * clientType A for Android.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class UpdateInfo extends BaseNetBean {

    public UpdateData data;

    @Keep
    public class UpdateData implements Serializable {
        public String clientType;//	客户端<br>适配A:Android;I:iPhone;O:Other<br>必填参数
        public String description;//	更新描述<br>市场包不用传递<br>自更新包必填
        public int    isForce;//	是否强制更新（暂不用传）
        public int    isRequire;//	是否必须更新<br>市场包不用传递<br>自更新包必填
        public String packageSign;//	包签名
        public String version;//	版本<br>market传渠道名<br>self自更新传radar
        public String downloadURL;//	更新包下载地址
    }
}
