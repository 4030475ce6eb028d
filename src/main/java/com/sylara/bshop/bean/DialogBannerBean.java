/*
 * Response carrying one dialog banner: image URL, link type and target, and an addBury value.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class DialogBannerBean extends BaseNetBean {

    public Key data;

    @Keep
    public class Key {
        public String addBury;
        public String imgUrl;
        public int linkType;
        public String linkUrl;
    }
}
