/*
 * Response with gold balance figures and a description; canDoExchange of 1 allows an exchange.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class GoldInfoBean extends BaseNetBean {
    public GoldInfoDataBean data;

    @Keep
    public class GoldInfoDataBean {
        public int canDoExchange;//1：可以
        public String desc;
        public int gold;
        public int preGold;
    }
}
