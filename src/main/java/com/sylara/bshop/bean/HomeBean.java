/*
 * Models the home screen response and caches its data per user. HomeDataBean is saved to and read
 * from a file in the bean directory named by the current user id from PrefsUtil, so each account
 * has its own copy. That path is recomputed on every call. The nested classes describe banners,
 * notices, function entries, tools, products, shop info and order summaries by day, week and
 * month, and HomeOrderSum reuses these summary shapes.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.sylara.bshop.BshopApplication;
import com.sylara.bshop.utils.FileUtils;
import com.sylara.bshop.utils.GsonUtils;
import com.sylara.bshop.utils.PrefsUtil;

import java.io.Serializable;
import java.util.List;

@Keep
public class HomeBean extends BaseNetBean {
    public HomeDataBean data;

    @Keep
    public static class HomeDataBean implements Serializable {

        private static final String TAG = HomeDataBean.class.getSimpleName();

        /**
         * A single tool entry held apart from the xmtTools list.
         */
        public HomeXmtTools mainFunc;

        public List<HomeXmtTools> xmtTools;

        public int loanAmount;//精准贷款余额

        public HomeOrderSummaryBean orderSummary;//金额

        public String defaultProduct;//默认产品

        public HomeShopBean shopInfo;
        public List<HomeProductBean> productList;
        public String userName;
        public String userRole;

        public List<HomeBannerBean> banner;//轮播图片

        public List<HomeNoticeBean> notice;//公告

        public List<HomefunctionBean> functions;

        /**
         * Function entries grouped into moreService, myWorks and tools, alongside the flat
         * functions list.
         */
        public HomefunctionData function;

        /**
         * Returns null when reading or parsing throws, since exceptions are printed and swallowed.
         * Unlike the app config, there is no bundled fallback.
         */
        public static HomeDataBean readFromFile() {
            HomeDataBean result = null;
            try {
                String text = FileUtils.readFile(FileUtils.joinPath(FileUtils.beanDir, PrefsUtil.getUcId(BshopApplication.getInstance())));
                result = GsonUtils.fromJson(HomeDataBean.class, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Saves under the user id current at call time. An empty JSON string is not written, and
         * failures are only printed.
         */
        public void saveToFile() {
            try {
                String text = GsonUtils.toJson(this);
                if (!TextUtils.isEmpty(text)) {
                    FileUtils.writeText(FileUtils.joinPath(FileUtils.beanDir, PrefsUtil.getUcId(BshopApplication.getInstance())), text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Deletes the file for the user id current at call time, so it must run before that id
         * changes if the old account's cache is to be removed.
         */
        public static void deletFile() {
            FileUtils.delete(FileUtils.joinPath(FileUtils.beanDir, PrefsUtil.getUcId(BshopApplication.getInstance())));
        }
    }

    @Keep
    public class HomeBannerBean implements Serializable {
        public String addBury;//埋点
        public String imgUrl;//图片地址
        public int linkType;
        public String linkUrl;
    }
    @Keep
    public class HomefunctionData implements Serializable{
        public List<HomefunctionBean> moreService;
        public List<HomefunctionBean> myWorks;
        public List<HomefunctionBean> tools;
    }
    @Keep
    public class HomefunctionBean implements Serializable {
        public String backgroundColor;
        public String backgroundUrl;
        public String description;
        public String funcEnName;
        public String imgUrl;
        public int linkType;
        public String linkUrl;
        public String name;
        public int taskNum;
    }

    @Keep
    public class HomeNoticeBean implements Serializable {
        public String content;//公告内容
        public int linkType;
        public String linkUrl;
        public String tag;//角标
        public int time;//timeStamp 时间
    }

    @Keep
    public class HomeOrderSummaryBean implements Serializable {

        public int credit;//授信信息数量
        public int crediting;//授信 中
        public int loan;//贷款中的数量
        public int overdue;//逾期订单
        /**
         * Per-period breakdowns, each with applying, loan success, material, overdue and refused
         * entries.
         */
        public HomeOrderSummaryData month;
        public HomeOrderSummaryData week;
        public HomeOrderSummaryData day;
    }

    @Keep
    public class HomeOrderSummaryData implements Serializable {
        public HomeOrderSummary applying;//申请中
        public HomeOrderSummary loanSucc;//放款
        public HomeOrderSummary material;//补件
        public HomeOrderSummary overdue;//逾期
        public HomeOrderSummary refuse;//失败
    }

    @Keep
    public class HomeOrderSummary implements Serializable {
        /**
         * The count is kept as a string rather than a number.
         */
        public String count;
        public int linkType;
        public String linkUrl;//跳转地址
        public String name;//名称
    }

    @Keep
    public class HomeProductBean extends BaseNetBean implements Serializable {
        public int isShow;//是否显示在默认值 0为不显示，1为显示（注：必须有一个显示在默认值）
        public String name;//名称
        public int type;//id
    }

    @Keep
    public class HomeXmtTools extends BaseNetBean implements Serializable {
        public String imgUrl;
        public int linkType;//跳转权限
        public String linkUrl;//跳转地址
        public boolean mainFunc;//判断是否为金额结算的主数据
        public String name;
    }

    @Keep
    public class HomeShopBean implements Serializable {
        public String shopCode;
        public String shopName;//名称
        public int totalCount;
    }


}
