/*
 * Static helpers shared by the app. They rewrite WebView cookies with the suffix from
 * CookieUtil.getCookieSuffix, expire or wipe cookies, convert between dp and px, and read package,
 * channel and screen values. They also check input with regexes, turn a dotted version string into
 * an integer, and route a link to a web page, a native screen or the wallet SDK by a numeric type.
 * The cookie methods share the one CookieManager instance. Each rewriting method ends by syncing
 * (below Lollipop) or flushing it so the writes are stored. The channel is cached in the default
 * SharedPreferences after the first asset read, so later calls skip the asset.
 */
package com.sylara.bshop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.wallet.api.BaiduWallet;
import com.sylara.bshop.ActiveScanActivity;
import com.sylara.bshop.NewWebviewActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.SignInActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public final class AppUtils {

    /**
     * 刷新bduss
     */
    public static void refreshBduss(Context context) {
        // Before Lollipop, CookieManager changes reach storage only through CookieSyncManager, and
        // that instance must exist before getInstance().sync() is called at the end.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String bduss = null;
        //刷新.baidu.com域名下的BDUSS
        List<String> cookieList = Arrays.asList(String.valueOf(cookieManager.getCookie(".baidu.com")).split(";|\\s"));
        // The header is split on ';' and on single whitespace characters, so "BDUSS=abc; uid=1"
        // yields "BDUSS=abc", "" and "uid=1". The empty piece, and any value that itself contains
        // '=', fail the two-part test and are skipped.
        for (String cookie : cookieList) {
            String[] parts = cookie.split("=");
            // Only the exact name BDUSS matches. It is set again with its current value followed
            // by CookieUtil.getCookieSuffix(), which replaces the stored cookie of that name.
            if (parts.length == 2 && parts[0].equals("BDUSS")) {
                bduss = parts[1];
                cookieManager.setCookie(".baidu.com", "BDUSS=" + bduss + "; " + com.sylara.bshop.utils.CookieUtil.getCookieSuffix());
            }
        }
        //刷新.sylara.com域名下的BDUSS
        List<String> sylaraCookieList = Arrays.asList(String.valueOf(cookieManager.getCookie(".sylara.com")).split(";|\\s"));
        // Same pass for the second domain, run on its own, so a BDUSS present on only one domain
        // is rewritten only there.
        for (String cookie : sylaraCookieList) {
            String[] parts = cookie.split("=");
            if (parts.length == 2 && parts[0].equals("BDUSS")) {
                bduss = parts[1];
                cookieManager.setCookie(".sylara.com", "BDUSS=" + bduss + "; " + com.sylara.bshop.utils.CookieUtil.getCookieSuffix());
            }
        }
        // Persists the rewritten cookies: CookieSyncManager on older releases, flush() from
        // Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }

    /**
     * 同步cookies
     *
     * @param cookieNames 需要同步的cookie key值
     * @param domain      域名
     */
    public static void syncCookies(Context context, List<String> cookieNames, String domain) {
        // With no names or no domain the method returns before CookieManager is touched, so
        // nothing is synced or flushed.
        if (cookieNames == null || cookieNames.isEmpty() || TextUtils.isEmpty(domain)) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        //刷新指定域名下的cookie
        List<String> cookieList = Arrays.asList(String.valueOf(cookieManager.getCookie(domain)).split(";"));
        // Unlike refreshBduss, only ';' splits the header, so pieces after the first keep a
        // leading space. The name is trimmed for the lookup, so " uid=42" matches "uid".
        for (String cookie : cookieList) {
            String[] parts = cookie.split("=");
            // A value containing '=' splits into more than two parts and is left as it is stored.
            if (parts.length == 2 && cookieNames.contains(parts[0].trim())) {
                cookieManager.setCookie(domain, parts[0] + "=" + parts[1] + "; " + com.sylara.bshop.utils.CookieUtil.getCookieSuffix());
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive input: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String getAppName(Context context) {
        try {
            // Any failure in the package lookup is printed and gives null instead of throwing.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getChannel(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored value counts as missing. If the asset itself decodes to an empty string,
        // it is read again on every call.
        String channel = preferences.getString("channel", "");
        //尝试从 SharedPreferences 中获取
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        //尝试从 assets 目录中获取
        InputStream is = null;
        try {
            is = context.getAssets().open("channel");
            // The buffer is sized by available() and filled by one read(). The bytes are decoded
            // as GB2312 and stored and returned as they are, including any whitespace in the
            // asset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            channel = new String(buffer, "GB2312");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("channel", channel);
            // commit() writes synchronously, so the cached value is in place before the method
            // returns.
            editor.commit();
            return channel;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whether or not reading succeeded.
            IoUtils.closeQuietly(is);
        }
        // Reached only when the asset could not be opened or read; this empty result is not
        // cached.
        return "";
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int v = 0;
        try {
            // The framework's internal dimen id is found by reflection and then resolved to pixels
            // for the current display. Any failure along the way leaves the result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            v = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public static int getVersionCode(Context context) {
        try {
            // Returns 0 when the package info cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            // String.valueOf turns a missing versionName into the text "null"; null itself is
            // returned only when the lookup throws.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so the call is skipped.
        if (activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS does not hide a keyboard that was shown with the forced flag.
        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 全汉字
     */
    public static boolean isChinese(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // matches() tests the whole string, so a single character outside this range, such as one
        // letter or digit, makes the result false.
        final String regex = "^[\u4e00-\u9fa5]+$";
        if (text.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * 校验Email合法性
     */
    public static boolean isEmail(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        final String regex = "^[a-z0-9A-Z]+([-_|\\.][a-z0-9A-Z]+)*[-_|\\.]?@[a-z0-9A-Z]+(\\.[a-z0-9A-Z]+)+$";
        if (text.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * 验证手机号
     * 验证规则：
     * 1、第一位必须是1
     * 2、第二位必须是 3,4,5,7,8中任意一个
     * 3、剩下的9位，可以是任意数字
     */
    public static boolean isPhoneNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // matches() requires the whole string, so exactly 11 ASCII digits starting with 1 pass.
        // "13000000000" passes, while "19000000000" and "+8613000000000" fail.
        final String regex = "[1][34578]\\d{9}";
        if (text.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * 验证是否是汉字或字母组成
     */
    public static boolean isChineseOrLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Same check as isChinese with ASCII letters also allowed; digits, spaces and punctuation
        // make it false.
        final String regex = "^[\u4e00-\u9fa5a-zA-Z]+$";
        if (text.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * 判断字符串是否为数字，且不超过10位
     */
    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        final String regex = "^[0-9]+$"; //为什么 0 也OK?因为 ＋ 代表前面匹配字符一次或多次
        // Leading zeros count toward the limit, so "0000000001" (10 characters) passes and
        // "12345678901" (11) fails. A sign or decimal point never matches.
        if (text.matches(regex) && text.length() <= 10) {
            return true;
        }
        return false;
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same half-up rounding as dp2px: 28px at density 2.75 is about 10.18, and adding 0.5
        // gives 10.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 清理cookies
     */
    public static void clearCookies(Context context) {
        //清cookies的操作
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes cookies for every domain, not only the ones the sync methods rewrite, and syncs
        // through CookieSyncManager at every SDK level.
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Expires the wallet passport's BDUSS cookie on both domains, as written by the web pages and
     * NetCookieUtils.syncBdussCookie, so the unbound account is no longer sent.
     */
    public static void clearWalletState(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Setting BDUSS to an empty value with an expiry already in the past is how setCookie is
        // used to expire the existing cookie.
        cookieManager.setCookie(".baidu.com", "BDUSS=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        cookieManager.setCookie(".sylara.com", "BDUSS=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        cookieManager.flush();
    }

    /**
     * Dispatches on type. Type 1 opens the link in NewWebviewActivity with fixed title colors.
     * Type 2 treats the link as a native screen key, "patrolSign" or "qrCode". Type 3 hands the
     * link to the wallet SDK's openH5Module. Any other type, or an unknown key, does nothing.
     */
    public static void openByType(Context context, String link, int type) {
        if (type == 1) {// H5
            if (!TextUtils.isEmpty(link)) {
                Intent intent = new Intent(context, NewWebviewActivity.class);
                // The extras carry the page and already-resolved ARGB color ints under the keys
                // "url", "title_color" and "title_bg_color".
                intent.putExtra("url", link);
                intent.putExtra("title_color", ContextCompat.getColor(context, R.color.color_22));
                intent.putExtra("title_bg_color", Color.WHITE);
                context.startActivity(intent);
            }
        } else if (type == 2) {// Native
            // The literal is on the left of equals, so a null link falls through both branches
            // without error.
            if ("patrolSign".equals(link)) {
                Intent intent = new Intent(context, SignInActivity.class);
                context.startActivity(intent);
            } else if ("qrCode".equals(link)) {
                Intent intent = new Intent(context, ActiveScanActivity.class);
                context.startActivity(intent);
            }
        } else if (type == 3) {// 外链
            if (!TextUtils.isEmpty(link)) {
                BaiduWallet.getInstance().openH5Module(context, link, false);
            }

        }

    }

    /**
     * Same routing as openByType, but textColor and titleBgColor must be color resource ids. They
     * are resolved with ContextCompat.getColor, so passing an already-resolved ARGB value makes
     * the resource lookup fail.
     */
    public static void openByTypeWithColors(Context context, String link, int type, int textColor, int titleBgColor) {
        if (type == 1) {// H5
            if (!TextUtils.isEmpty(link)) {
                Intent intent = new Intent(context, NewWebviewActivity.class);
                intent.putExtra("url", link);
                intent.putExtra("title_color", ContextCompat.getColor(context, textColor));
                intent.putExtra("title_bg_color", ContextCompat.getColor(context, titleBgColor));

                context.startActivity(intent);
            }
        } else if (type == 2) {// Native
            if ("patrolSign".equals(link)) {
                Intent intent = new Intent(context, SignInActivity.class);
                context.startActivity(intent);
            } else if ("qrCode".equals(link)) {
                Intent intent = new Intent(context, ActiveScanActivity.class);
                context.startActivity(intent);
            }
        } else if (type == 3) {// 外链
            if (!TextUtils.isEmpty(link)) {
                BaiduWallet.getInstance().openH5Module(context, link, false);
            }

        }

    }

    /**
     * Same routing as openByType, and shareTag matters only for type 1. "XMT" switches the title
     * background to R.color.c_e7eef8. Every other tag, including null and "xiaomantuoQuestion",
     * gets the same colors as openByType.
     */
    public static void openByTypeAndTag(Context context, String link, int type, String shareTag) {
        if (type == 1) {// H5
            if (!TextUtils.isEmpty(link)) {
                if (!TextUtils.isEmpty(shareTag) && "xiaomantuoQuestion".equals(shareTag)) {
                    Intent intent = new Intent(context, NewWebviewActivity.class);
                    intent.putExtra("url", link);
                    intent.putExtra("title_color", ContextCompat.getColor(context, R.color.color_22));
                    intent.putExtra("title_bg_color", Color.WHITE);
                    context.startActivity(intent);
                } else if ("XMT".equals(shareTag)) {
                    Intent intent = new Intent(context, NewWebviewActivity.class);
                    intent.putExtra("url", link);
                    intent.putExtra("title_color", ContextCompat.getColor(context, R.color.color_22));
                    intent.putExtra("title_bg_color", ContextCompat.getColor(context, R.color.c_e7eef8));
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, NewWebviewActivity.class);
                    intent.putExtra("url", link);
                    intent.putExtra("title_color", ContextCompat.getColor(context, R.color.color_22));
                    intent.putExtra("title_bg_color", Color.WHITE);
                    context.startActivity(intent);
                }
            }
        } else if (type == 2) {// Native
            if ("patrolSign".equals(link)) {
                Intent intent = new Intent(context, SignInActivity.class);
                context.startActivity(intent);
            } else if ("qrCode".equals(link)) {
                Intent intent = new Intent(context, ActiveScanActivity.class);
                context.startActivity(intent);
            }
        } else if (type == 3) {// 外链
            if (!TextUtils.isEmpty(link)) {
                BaiduWallet.getInstance().openH5Module(context, link, false);
            }

        }

    }

    /**
     * 解析appversion
     */
    public static int parseVersionCode(String appVersion) {
        // Encodes major.minor as major*100 plus a two-digit minor and ignores any third part.
        // "3.5" gives 350, "3.12" gives 312, "3.123" gives 312 and "10" gives 1000. A part that is
        // not an integer throws inside the try, so the result stays 0.
        int nVersion = 0;
        try {
            if (!TextUtils.isEmpty(appVersion)) {
                String[] sVersion = appVersion.split("\\.");
                if (sVersion != null) {
                    int versionFirstCode = sVersion.length > 0 && !TextUtils.isEmpty(sVersion[0])
                            ? Integer.parseInt(sVersion[0])
                            : 0;

                    int versionSecondCode = 0;

                    if (sVersion.length > 1 && !TextUtils.isEmpty(sVersion[1])) {
                        // A one-digit minor is padded on the right, so "3.5" and "3.50" both give
                        // 350, while "3.05" gives 305.
                        if (sVersion[1].length() == 1) {
                            versionSecondCode = Integer.parseInt(sVersion[1] + "0");
                        } else if (sVersion[1].length() > 2) {
                            versionSecondCode = Integer.parseInt(sVersion[1].substring(0, 2));
                        } else {
                            versionSecondCode = Integer.parseInt(sVersion[1]);
                        }
                    }
                    nVersion = versionFirstCode * 100 + versionSecondCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nVersion;
    }
}
