/*
 * Network reply whose data holds the accounts found, as a list of UserName entries.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class UserNameBean extends BaseNetBean {
    public Data data;

    @Keep
    public static class Data {
        public List<UserName> list;
    }
}
