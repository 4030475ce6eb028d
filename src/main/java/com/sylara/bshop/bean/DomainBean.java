/*
 * Response carrying a domain, a cloud domain and a list of cloud API paths.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class DomainBean extends BaseNetBean {

    public Key data;

    @Keep
    public class Key {
        public List<String> cloudApiPath;
        public String cloudDomain;
        public String domain;
    }
}
