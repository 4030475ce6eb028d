package com.sylara.bshop.utils;

import android.preference.PreferenceManager;

import com.sylara.bshop.BshopApplication;

/**
 * Backend addresses: absolute URLs on the host held by the "HOST_URL" default preference, which
 * DevelopersActivity writes before it restarts the app, or on DEFAULT_HOST when none is stored.
 * The fields are filled when the class is first used; load() fills them again.
 */
public class ApiUrls {

    public static final String DEFAULT_HOST = "http://bshop.example.com/";

    public static String baseUrl;

    // Sign-in; loginUrl to UC_AUTO_LOGIN are the ones HttpUtil sends with intClientId/intAppId.
    public static String encryptKeyUrl, GET_ENCRY_KEY, URL_ENCRYPT_KEY, PUBLIC_KEY_URL;
    public static String loginUrl, checkAccountUrl, VERIFY_QUESTION, MODIFY_PASSWORD, UC_AUTO_LOGIN;
    public static String LOGOUT, FIND_NAME_SEND_CODE, FIND_USER_NAME;

    // Main screen, home, me and gold tabs.
    public static String dialogBannerUrl, URL_CHECK_UPDATE, APP_CONFIG_URL, FUNC_LOG_URL;
    public static String HOME_DATA, ORDER_SUMMARY, XMT_ORDER_SUMMARY, SHOP_LIST_URL;
    public static String USER_INFO, MSG_COUNT, UNBIND, GOLD_INFO_URL, GOLD_LIST_URL;

    // Patrol sign-in, tasks, pictures and QR codes.
    public static String SURVEY_DETAIL_URL, SIGN_IN_URL, SURVEY_SUBMIT_URL;
    public static String TASK_INFO, UPLOAD_FILE, SUBMIT_TASK_RESULT;
    public static String PICTURE_LIST_URL, ORDER_PICTURE_LIST, UPLOAD_FILE_URL, UPLOAD_PICTURE;
    public static String SUBMIT_PICTURE_URL, SAVE_ORDER_PICTURES, URL_SUBMIT_QR;

    // Web pages.
    public static String SURVEY_LIST_URL, SURVEY_IMG_URL, REPORT_INDUSTRY_2_URL, REPORT_INDUSTRY_3_URL;
    public static String TASK_REPORT_URL, faqUrl, COMMON_QUESTION, forgetPwdUrl, MSG_CENTER;
    public static String BIND_WALLET_URL, FEEDBACK_URL, GOLD_EXCHANGE_URL, GOLD_HELP_URL, KEFU_URL, MSG_URL;

    static {
        load();
    }

    /**
     * Builds every URL on the host HOST_URL holds now. Before the application context exists the
     * default host is used.
     */
    public static void load() {
        String host = DEFAULT_HOST;
        try {
            host = PreferenceManager.getDefaultSharedPreferences(BshopApplication.getContext())
                    .getString("HOST_URL", DEFAULT_HOST);
        } catch (NullPointerException e) {
            // No application context yet.
        }
        baseUrl = host;
        encryptKeyUrl = GET_ENCRY_KEY = URL_ENCRYPT_KEY = PUBLIC_KEY_URL = host + "api/public-key";
        loginUrl = host + "api/login";
        checkAccountUrl = host + "api/account/check";
        VERIFY_QUESTION = host + "api/login/question";
        MODIFY_PASSWORD = host + "api/password/modify";
        UC_AUTO_LOGIN = host + "api/login/auto";
        LOGOUT = host + "api/logout";
        FIND_NAME_SEND_CODE = host + "api/username/send-code";
        FIND_USER_NAME = host + "api/username/find";

        dialogBannerUrl = host + "api/banner/dialog";
        URL_CHECK_UPDATE = host + "api/update/check";
        APP_CONFIG_URL = host + "api/app-config";
        FUNC_LOG_URL = host + "api/func-log";
        HOME_DATA = host + "api/home";
        ORDER_SUMMARY = host + "api/home/order-summary";
        XMT_ORDER_SUMMARY = host + "api/home/xmt-summary";
        SHOP_LIST_URL = host + "api/shops";
        USER_INFO = host + "api/user/info";
        MSG_COUNT = host + "api/msg/count";
        UNBIND = host + "api/wallet/unbind";
        GOLD_INFO_URL = host + "api/gold/info";
        GOLD_LIST_URL = host + "api/gold/list";

        SURVEY_DETAIL_URL = host + "api/survey/detail";
        SIGN_IN_URL = host + "api/survey/sign-in";
        SURVEY_SUBMIT_URL = host + "api/survey/submit";
        TASK_INFO = host + "api/task/info";
        UPLOAD_FILE = host + "api/file/upload";
        SUBMIT_TASK_RESULT = host + "api/task/result";
        PICTURE_LIST_URL = ORDER_PICTURE_LIST = host + "api/order/pictures";
        UPLOAD_FILE_URL = UPLOAD_PICTURE = host + "api/order/pictures/upload";
        SUBMIT_PICTURE_URL = SAVE_ORDER_PICTURES = host + "api/order/pictures/save";
        URL_SUBMIT_QR = host + "api/qr/submit";

        SURVEY_LIST_URL = host + "h5/survey/list";
        SURVEY_IMG_URL = host + "h5/survey/photos";
        REPORT_INDUSTRY_2_URL = host + "h5/survey/report2";
        REPORT_INDUSTRY_3_URL = host + "h5/survey/report3";
        TASK_REPORT_URL = host + "h5/task/report";
        faqUrl = host + "h5/faq";
        COMMON_QUESTION = host + "h5/faq/verify-code";
        forgetPwdUrl = host + "h5/password/forget";
        MSG_CENTER = MSG_URL = host + "h5/messages";
        BIND_WALLET_URL = host + "h5/wallet/bind";
        FEEDBACK_URL = host + "h5/feedback";
        GOLD_EXCHANGE_URL = host + "h5/gold/exchange";
        GOLD_HELP_URL = host + "h5/gold/help";
        KEFU_URL = host + "h5/service";
    }
}
