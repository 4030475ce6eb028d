/*
 * Response with day, week and month order breakdowns, reusing HomeBean.HomeOrderSummaryData for
 * each period.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * 首页订单统计
 */
public class HomeOrderSum extends BaseNetBean{

    public HomeOrderSummaryBean data;

    @Keep
    public class HomeOrderSummaryBean implements Serializable {
        public HomeBean.HomeOrderSummaryData month;
        public HomeBean.HomeOrderSummaryData week;
        public HomeBean.HomeOrderSummaryData day;
    }
}
