/*
 * Response for a scanned QR code, whose type marks it as a link (1) or text (2), with msg and url
 * fields.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class ScanQrResultBean extends BaseNetBean {
    public Result data;

    @Keep
    public class Result {

        public int type;//1为链接 2为文本
        public String msg;
        public String url;
    }

}
