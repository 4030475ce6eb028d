/*
 * Runs a consent loop of two dialogs that cannot be cancelled before the app goes on. Agreeing in
 * the first dialog records consent, opens SplashActivity and finishes. Refusing replaces the first
 * dialog with the second. The second dialog either leaves the app or swaps back to a fresh first
 * dialog, so the user cycles between them until agreeing or exiting. Both dialogs are kept in
 * fields so that onDestroy can dismiss whichever one is still showing.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.sylara.bshop.util.PreferenceUtils;

import com.sylara.bshop.dialog.PermissionExplainDialog1;
import com.sylara.bshop.dialog.PermissionExplainDialog2;

public class PermissionExplainActivity extends Activity {

    /**
     * A new instance is assigned on each showFirstDialog call, and the listeners read this field
     * at click time, not a captured copy.
     */
    public PermissionExplainDialog1 explainDialog1;
    public PermissionExplainDialog2 explainDialog2;

    /**
     * 显示第一个弹框：面向用户进行权限解释和引导
     */
    public final void showFirstDialog() {
        explainDialog1 = new PermissionExplainDialog1(PermissionExplainActivity.this,
                new PermissionExplainDialog1.ExplainClickListener() {
            @Override
            public void onLeftClick() {
                explainDialog1.dismiss();
                // Dismissing first keeps only one dialog on screen.
                showSecondDialog();
            }

            @Override
            public void onRightClick() {
                // The flag is written before SplashActivity is launched and this activity
                // finishes.
                PreferenceUtils.setPrivacyAgreed(PermissionExplainActivity.this, true);
                startActivity(new Intent(PermissionExplainActivity.this, SplashActivity.class));
                explainDialog1.dismiss();
                // The dialog is dismissed before finish, so its window is gone before the activity
                // is torn down.
                finish();
            }
        });
        // With both outside touches and the back key disabled, the two buttons are the only way
        // out.
        explainDialog1.setCanceledOnTouchOutside(false);
        explainDialog1.setCancelable(false);
        explainDialog1.show();
    }

    /**
     * 显示第二个弹框：第一个弹框点击了“不同意”之后的提示
     */
    public final void showSecondDialog() {
        explainDialog2 = new PermissionExplainDialog2(PermissionExplainActivity.this,
                new PermissionExplainDialog2.ExitThinkClickListener() {
            @Override
            public void onLeftClick() {
                // From Lollipop on, the application-wide exit is used. On older versions only this
                // activity finishes, and onDestroy then dismisses the second dialog, which is
                // still showing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BshopApplication.getInstance().exitApp();
                } else {
                    finish();
                }
            }

            @Override
            public void onRightClick() {
                explainDialog2.dismiss();
                showFirstDialog();
            }
        });
        explainDialog2.setCancelable(false);
        explainDialog2.setCanceledOnTouchOutside(false);
        explainDialog2.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_explain);
        //除 Android 8.0 外强制竖屏显示
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        showFirstDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any dialog still showing at destruction is dismissed so that its window does not outlive
        // the activity.
        if (explainDialog1 != null && explainDialog1.isShowing()) {
            explainDialog1.dismiss();
        }
        if (explainDialog2 != null && explainDialog2.isShowing()) {
            explainDialog2.dismiss();
        }
    }
}
