/*
 * Exposes a JavaScript bridge object to a hybrid WebView. At construction it scans the classes
 * HybridUtil lists for BridgeClass and BridgeMethod annotations and records each method under a JS
 * name, with one shared instance per class. invoke looks that name up and calls the method
 * reflectively. Both init and invoke serve only pages for which the WebView's isAppPage returns
 * true.
 */
package com.sylara.bshop.hybrid.js;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.sylara.bshop.bean.NativeInfo;
import com.sylara.bshop.hybrid.HybridUtil;
import com.sylara.bshop.hybrid.HybridWebview;
import com.sylara.bshop.hybrid.bridge.BridgeClass;
import com.sylara.bshop.hybrid.bridge.BridgeMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HybridJsCore {
    private Activity mAct;
    private HybridWebview mWebview;

    private final List<JsMethod> mJsMethods;

    public HybridJsCore(Activity act, HybridWebview webview) {
        this.mAct = act;
        this.mWebview = webview;
        mJsMethods = getMethodList();
    }

    /**
     * Joins the two annotation values with a dot: class "user" and method "login" give
     * "user.login". An empty class value yields just "login".
     */
    private static String compactJsName(String classValue, String methodValue) {
        if (TextUtils.isEmpty(classValue)) {
            return methodValue == null ? "" : methodValue;
        }
        if (TextUtils.isEmpty(methodValue)) {
            return classValue == null ? "" : classValue;
        }
        return classValue + "." + methodValue;
    }

    private static class JsMethod {
        public String name;
        public Object target;
        public Method method;
    }

    private static List<JsMethod> getMethodList() {
        List<JsMethod> jsMethods = new ArrayList<>();
        if (HybridUtil.getInstance().jsClazzes() != null) {
            for (Class clazz : HybridUtil.getInstance().jsClazzes()) {
                if (clazz != null) {
                    try {
                        // 先判断是否有 BridgeClass 标注
                        if (clazz.isAnnotationPresent(BridgeClass.class)) {
                            BridgeClass bridgeClass = (BridgeClass) clazz.getAnnotation(BridgeClass.class);

                            // One instance per class is shared by all of its bridged methods. If
                            // construction fails, the catch below skips the whole class and
                            // scanning moves on to the next one.
                            Object target = clazz.newInstance();
                            // 遍历类的 Method
                            for (Method method : clazz.getDeclaredMethods()) {
                                // 判断 Method 是否有 BridgeMethod 标注
                                if (method.isAnnotationPresent(BridgeMethod.class)) {
                                    BridgeMethod bridgeMethod = method.getAnnotation(BridgeMethod.class);
                                    // 最终有效的 JS 方法名称
                                    if (TextUtils.isEmpty(bridgeMethod.value())) {
                                        // Methods with an empty name are skipped, so compactJsName
                                        // never receives an empty method value from here.
                                        continue;
                                    }
                                    String jsMethodName = compactJsName(bridgeClass.value(), bridgeMethod.value());

                                    JsMethod jsMethod = new JsMethod();
                                    jsMethod.name = jsMethodName;
                                    jsMethod.target = target;
                                    jsMethod.method = method;

                                    jsMethods.add(jsMethod);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsMethods;
    }

    @JavascriptInterface
    public final String init() {
        return mWebview.isAppPage() ? NativeInfo.instance().toJsonString(mAct) : null;
    }

    /**
     * WebView calls this on its own JavaScript thread, not the main thread, so bridged methods
     * also start there. The first entry whose name matches runs and ends the search, so a later
     * duplicate is never reached.
     */
    @JavascriptInterface
    public final void invoke(String name, String jsonDesc, String cbid) {
        if (!TextUtils.isEmpty(name) && !"invoke".equals(name) && mWebview.isAppPage()) {
            for (JsMethod jsMethod : mJsMethods) {
                if (TextUtils.equals(jsMethod.name, name)) {
                    try {
                        // This is needed because getDeclaredMethods also returns private methods.
                        // The flag stays on the shared Method object, so it is set only once.
                        if (!jsMethod.method.isAccessible()) {
                            jsMethod.method.setAccessible(true);
                        }
                        // Each bridged method must accept activity, WebView, parsed JSON and
                        // callback in that order. A signature mismatch or an exception thrown
                        // inside the method lands in the catch and reports code 10000.
                        jsMethod.method.invoke(
                                jsMethod.target,
                                mAct, mWebview, HybridUtil.parseJson(jsonDesc), new WebViewJsCallback(mWebview, cbid));
                    } catch (Exception e) {
                        e.printStackTrace();
                        HybridUtil.callJs(mWebview, cbid, 10000, "失败", null);
                    }
                    return;
                }
            }
            // No registered name matched. Empty names, "invoke" and non-app pages get the same
            // code 10001 below.
            HybridUtil.callJs(mWebview, cbid, 10001, "客户端不支持", null);
        } else {
            HybridUtil.callJs(mWebview, cbid, 10001, "客户端不支持", null);
        }
    }
}
