/*
 * Asks Android for runtime permissions through one shared builder and reports each outcome to
 * callbacks. A chain starts with with(activity), adds permissions, and ends with request,
 * whenGranted or whenDenied. That last call registers the callback under every added permission
 * and asks the system for those not yet granted. The activity must pass its permission results to
 * onRequestResult, which reports each answer, asks again for anything still pending, and resets
 * the shared state once nothing is pending.
 */
package com.sylara.bshop.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionRequest {
    /**
     * Permission Result
     */
    public static class PermissionResult {
        private String name;
        private boolean granted;
        private boolean shouldShowRationale;

        PermissionResult(String name, boolean isGranted, boolean isShouldRationale) {
            this.name = name;
            this.granted = isGranted;
            this.shouldShowRationale = isShouldRationale;
        }

        public String getName() {
            return name;
        }

        public boolean isGranted() {
            return granted;
        }

        @Override
        public String toString() {
            return "Permission{" +
                    "name='" + name + '\'' +
                    ", isGranted=" + granted +
                    ", isShouldRationale=" + shouldShowRationale +
                    '}';
        }
    }

    /**
     * Simple Permission Callback
     */
    public interface Callback<T> {
        void onResult(T result);
    }

    /**
     * Callbacks waiting on each permission name. notifyPermission removes a name's whole set when
     * it reports, so each registration is called once and then dropped.
     */
    private static Map<String, Set<Callback<PermissionResult>>> listeners = new HashMap<String, Set<Callback<PermissionResult>>>();
    /**
     * Held weakly so the activity is not kept in memory by this class; once the reference is
     * cleared, the next step resets everything.
     */
    private static WeakReference<Activity> activityRef;
    private static Set<String> pendingPermissions = new HashSet<String>();
    /**
     * Cleared when requestRemaining opens the system dialog and set again only by reset. A chain
     * started while the dialog is open only adds its names to pendingPermissions; those are asked
     * for after the current answer arrives.
     */
    private static boolean canRequest = true;

    /**
     * Permissions gathered by the current chain. request sets this to null, so every chain must
     * begin with with().
     */
    private Set<String> permissions;

    private PermissionRequest() {
    }

    private static void notifyPermission(String name, boolean isGranted, boolean isShouldRationale) {
        dispatch(listeners.remove(name), new PermissionResult(name, isGranted, isShouldRationale));
        pendingPermissions.remove(name);
    }

    private static <T> void dispatch(Set<Callback<T>> callbacks, T result) {
        for (Callback<T> listener : callbacks) {
            listener.onResult(result);
        }
    }

    public static boolean isGranted(Context context, String permission) {
        return isGrantCode(ContextCompat.checkSelfPermission(context, permission));
    }

    private void requestRemaining() {
        Activity activity = activityRef.get();
        if (activity == null) {
            reset();
            return;
        }
        // Below Android M each permission is reported at once from its current state, with the
        // rationale flag set to the opposite of granted, and then everything is reset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (String name : permissions) {
                boolean isGranted = isGranted(activity.getApplicationContext(), name);
                notifyPermission(name, isGranted, !isGranted);
            }
            reset();
        } else {
            if (activity.isDestroyed()) {
                reset();
                return;
            }
            List<String> tbdPermission = new ArrayList<String>();
            // Granted permissions are reported right away. Only the rest go to the system dialog,
            // under request code 11, which onRequestResult checks.
            for (String permission : permissions) {
                if (isGranted(activity, permission)) {
                    notifyPermission(permission, true, false);
                } else {
                    tbdPermission.add(permission);
                }
            }
            if (!tbdPermission.isEmpty() && canRequest) {
                canRequest = false;
                activity.requestPermissions(tbdPermission.toArray(new String[tbdPermission.size()]), 11);
            }
        }
    }

    private static PermissionRequest instance;

    private static PermissionRequest getInstance() {
        if (instance == null) {
            synchronized (PermissionRequest.class) {
                if (instance == null) {
                    instance = new PermissionRequest();
                }
            }
        }
        return instance;
    }

    private PermissionRequest newPermissionSet() {
        permissions = new HashSet<String>();
        return this;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void onRequestResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 11 && activityRef != null) {
            Activity ref = activityRef.get();
            // If the stored activity is gone, destroyed or different from the one answering, every
            // waiting callback is dropped without being called.
            if (ref == null || ref.isDestroyed() || !ref.equals(activity)) {
                reset();
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                notifyPermission(permission, isGrantCode(grantResults[i]), activity.shouldShowRequestPermissionRationale(permission));
            }
            if (pendingPermissions.isEmpty()) {
                reset();
            } else {
                activity.requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), 11);
            }
        }
    }

    private static void reset() {
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        listeners.clear();
        pendingPermissions.clear();
        canRequest = true;
    }

    public static PermissionRequest with(Activity activity) {
        if (activityRef == null || !activity.equals(activityRef.get())) {
            activityRef = new WeakReference<Activity>(activity);
        }
        PermissionRequest req = PermissionRequest.getInstance();
        req.newPermissionSet();
        return req;
    }

    /**
     * Builds one callback, shared by all names of a chain, that answers once with a Boolean. The
     * first result whose granted state differs from expected ends it with !expected; if every name
     * matches, it answers expected after the last one. Example, whenGranted on A and B: A granted
     * makes matched 1; B denied then answers false and sets done.
     */
    private Callback<PermissionResult> createListener(final Set<String> names, final Callback<Boolean> callback, final boolean expected) {
        return new Callback<PermissionResult>() {
            boolean done = false;
            int matched = 0;

            @Override
            public void onResult(PermissionResult result) {
                if (!done && names.contains(result.getName())) {
                    matched++;
                    if (result.isGranted() ^ expected) {
                        callback.onResult(!expected);
                        done = true;
                    } else {
                        if (matched == names.size()) {
                            callback.onResult(expected);
                        }
                    }
                }
            }
        };
    }

    public void request(Callback<PermissionResult> callback) {
        for (String permission : permissions) {
            Set<Callback<PermissionResult>> set = listeners.get(permission);
            if (set == null) {
                set = new HashSet<Callback<PermissionResult>>();
                listeners.put(permission, set);
            }
            set.add(callback);
        }
        // Callbacks are registered before requestRemaining, so permissions reported at once as
        // granted already find their listeners.
        pendingPermissions.addAll(permissions);
        requestRemaining();
        permissions = null;
    }

    public void whenGranted(Callback<Boolean> callback) {
        request(createListener(permissions, callback, true));
    }

    public void whenDenied(Callback<Boolean> callback) {
        request(createListener(permissions, callback, false));
    }

    public PermissionRequest addPermission(String permission) {
        permissions.add(permission);
        return this;
    }

    public PermissionRequest addPermissions(Collection<String> collection) {
        permissions.addAll(collection);
        return this;
    }

    private static boolean isGrantCode(int code) {
        return code == PackageManager.PERMISSION_GRANTED;
    }
}
