/*
 * Switches status-bar icons between dark and light and sets the bar color. setStatusBarDarkMode
 * detects RomUtils.romType once, caches it, and picks a private routine by that value. The
 * routines are either standard system UI visibility flags or one of two reflection routines that
 * set vendor-specific window flags. Each routine accepts an Activity or a Window and does nothing
 * for other objects. The reflection routines also do nothing when the reflected members are
 * missing. Below API 23, dark mode does nothing.
 */
package com.sylara.bshop.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    private static void setMiuiDarkMode(Object param, boolean dark) {
        Window window = null;
        // Objects that are neither an Activity nor a Window leave window null, and the method
        // returns without effect.
        if (param instanceof Activity) {
            window = ((Activity) param).getWindow();
        } else if (param instanceof Window) {
            window = (Window) param;
        }
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // Reads the vendor flag constant. A missing class or field throws, and the empty
                // catch below turns the whole call into a no-op.
                darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                // setExtraFlags takes a value and a mask. Passing the flag as both sets that bit,
                // and passing 0 with the flag as mask clears only that bit.
                if (dark) {
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                // On API 23 and above, when the RomUtils check also passes, the standard
                // light-status-bar flag is applied as well. This replaces the decor view's whole
                // visibility value rather than adding to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && RomUtils.isMiui()) {
                    if (dark) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private static void setSystemUiFlags(Object param, boolean dark, boolean fitsSystemWindow) {
        View decorView = null;
        if (param instanceof Activity) {
            decorView = ((Activity) param).getWindow().getDecorView();
        } else if (param instanceof Window) {
            decorView = ((Window) param).getDecorView();
        }
        if (decorView == null) return;
        // Each branch replaces the full visibility value. LIGHT_STATUS_BAR gives dark icons, and
        // fitsSystemWindow adds LAYOUT_FULLSCREEN so content draws under the status bar.
        if (dark) {
            if (fitsSystemWindow) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            if (fitsSystemWindow) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    private static boolean setMeizuDarkIcon(Object param, boolean dark) {
        Window window = null;
        if (param instanceof Activity) {
            window = ((Activity) param).getWindow();
        } else if (param instanceof Window) {
            window = (Window) param;
        }
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Reads a static bit and an instance flags field from LayoutParams by reflection.
                // setAccessible allows access to them even if they are not public.
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                // The edited attributes take effect only after setAttributes, and the method then
                // returns true. It returns false when the fields are missing or param is neither
                // an Activity nor a Window.
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                return true;
            } catch (Exception e) {

            }
        }
        return false;
    }

    public static void setStatusBarDarkMode(Activity activity, boolean dark, boolean fitsSystemWindow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // -1 means the type has not been detected yet, so detection runs once and the result
            // is cached in RomUtils.romType.
            if (RomUtils.romType == -1) {
                RomUtils.romType = RomUtils.detectRom();
            }
            switch (RomUtils.romType) {
                case 2:
                    // For type 2, only API 23 itself uses the reflected field, and later levels
                    // use the standard flags. Values other than 1, 2 and 3 change nothing.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        setSystemUiFlags(activity, dark, fitsSystemWindow);
                    } else {
                        setMeizuDarkIcon(activity, dark);
                    }
                    break;
                case 1:
                    setMiuiDarkMode(activity, dark);
                    break;
                case 3:
                    setSystemUiFlags(activity, dark, fitsSystemWindow);
                    break;
            }
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                //设置状态栏颜色
                Window window = activity.getWindow();
                // The translucent flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added
                // for setStatusBarColor to show. Visibility is reset to LAYOUT_STABLE alone, which
                // drops any light-status-bar flag, so calling this after setStatusBarDarkMode
                // undoes dark icons on the standard path.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
