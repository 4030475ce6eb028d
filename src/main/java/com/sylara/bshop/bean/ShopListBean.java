/*
 * Paged shop list response. Each entry has a shop code, name and address, and PaginationBean gives
 * the paging state.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class ShopListBean extends BaseNetBean {
    public ShopListDataBean data;

    @Keep
    public class ShopListDataBean implements Serializable {
        public List<ShopDataBean> list;
        public PaginationBean pagination;
    }

    @Keep
    public class ShopDataBean implements Serializable {
        public String shopAddr;
        public String shopCode;
        public String shopName;
    }
}
