/*
 * Paged gold record list response. Each record carries its amount as a string, a title, a time, a
 * corner tag and an invalid state, where 0 is success, 1 not yet effective and 2 expired.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class GoldListBean extends BaseNetBean {
    public GoldListDataBean data;
    @Keep
    public class GoldListDataBean {
        public List<GoldRecordBean> list;
        public PaginationBean pagination;
    }


    @Keep
    public class GoldRecordBean {
        public String cornerAddr;//角标  0 最新 1热门
        public String gold;//积分数量
        public int invalid;//0:成功，1：未生效，2：已失效
        public String time;//时间
        public String title;//贡献描述
    }
}
