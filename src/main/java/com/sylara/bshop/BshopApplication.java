/*
 * Application subclass that sets up process-wide services when the app starts. The constructor
 * records the single instance for getInstance. onCreate stores a weak application context,
 * installs a crash handler, and initializes the third-party SDKs, hybrid bridge and wallet in a
 * fixed order before loading and fetching app config. Lifecycle callbacks keep a list of created
 * but not yet destroyed activities for exitApp. They also count started activities so that coming
 * back from the background posts a RefreshHomeDataEvent.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.fsg.api.BaiduRIM;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.lightapp.base.LightAppWrapper;
import com.bumptech.glide.request.target.ViewTarget;
import com.sylara.bshop.bean.RefreshHomeDataEvent;
import com.sylara.bshop.hybrid.HybridConfig;
import com.sylara.bshop.hybrid.HybridUtil;
import com.sylara.bshop.hybrid.js.impl.HybridJsDefault;
import com.sylara.bshop.utils.AppConfigManager;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.wallet.LightAppListenerImp;
import com.mob.MobSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BshopApplication extends Application {

    /**
     * Null until onCreate runs, so getContext may only be called after that.
     */
    private static WeakReference<Context> contextRef;
    /**
     * Set in the constructor, so getInstance works even before onCreate.
     */
    private static BshopApplication instance;
    /** The app's open activities, which exitApp finishes. */
    private final List<Activity> activities = new ArrayList<>();

    public BshopApplication() {
        instance = this;
    }

    public static Context getContext() {
        return contextRef.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contextRef = new WeakReference<>(getApplicationContext());
        // Installed before any of the SDK setup below runs.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        prepareInit();
        initCrabSdk();
        SDKInitializer.initialize(this);
        // Glide keeps its request under an id of its own: the app tags loaded views itself.
        ViewTarget.setTagId(R.id.glide_request);
        setWebViewDataSuffix();
        initHybrid();
        MobSDK.init(this);
        registerLifecycleCallbacks();
        initWallet();
        // The config file is loaded before the fetch is started.
        AppConfigManager.getInstance().loadFromFile();
        AppConfigManager.getInstance().fetchConfig();
    }


    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts started minus stopped activities. Example: A starts (1), B starts (2), A
            // stops (1), B stops (0) sets needRefresh, and the next start posts one refresh event.
            int startedCount = 0;
            boolean needRefresh = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added on creation and removed on destruction, so the list holds activities not
                // yet destroyed.
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (needRefresh) {
                    needRefresh = false;
                    EventBus.getDefault().post(new RefreshHomeDataEvent());
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0) {
                    needRefresh = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    private void initCrabSdk() {
        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        CrabSDK.setCollectScreenshot(true);
        // 设置用户名参数。crab会在界面上显示该用户名，便于定位有问题的用户。
        CrabSDK.setUserName(PrefsUtil.getUsername(this));
        // 设置测试渠道参数。便于定位不同渠道问题。
        CrabSDK.setChannel(AppUtils.getChannel(this.getApplicationContext()));
        // 允许获取应用信息，用户手机信息来自动化检测分析问题
        CrabSDK.setSendPrivacyInformation(true);
        // 设置应用的版本名。
        CrabSDK.setAppVersionName(AppUtils.getVersionName(this.getApplicationContext()));
    }

    private void initHybrid() {
        try {
            HybridConfig config = new HybridConfig.Builder()
                    .scheme("baidubshop")
                    .js(HybridJsDefault.class)
                    .build();
            HybridUtil.getInstance().init(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWallet() {
        BaiduWallet.getInstance().initWallet(this, "YOUR_WALLET_OEM");
        LightAppListenerImp lightAppListener = new LightAppListenerImp(getApplicationContext());
        LightAppWrapper.getInstance().initLightApp(lightAppListener);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("rimid", "YOUR_RIM_ID");
        BaiduRIM.getInstance().initRIM(getApplicationContext(), params);
    }

    public static BshopApplication getInstance() {
        // Throws if the framework has not yet constructed the application.
        if (instance == null) {
            throw new IllegalStateException("Application has not been created");
        }
        return instance;
    }

    private void setWebViewDataSuffix() {
        // From Android P a WebView data directory cannot be shared between processes, so each
        // secondary process gets its own suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(BshopApplication.this);
            // The process named after the package keeps the default directory; any other process,
            // or a null name, gets a suffix.
            if (!"com.sylara.bshop".equals(processName)) {//判断不等于默认进程名称
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    public String getProcessName(Context cxt) {
        if (cxt == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by pid; returns null if no running entry matches.
        for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Finishes every open activity of the app.
     */
    public void exitApp() {
        // Iterates over a copy so that removals from activities in onActivityDestroyed cannot
        // disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    private void prepareInit() {
    }
}
