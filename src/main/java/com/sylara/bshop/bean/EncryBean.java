/*
 * Response whose data holds a single key string.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class EncryBean extends BaseNetBean {

    public Key data;

    @Keep
    public class Key {
        public String key;
    }
}
