// Replacement for YPermission (com.ysbing.ypermission), written from the app's calls (Helper.getPermission,
// ChatActivity): checks Android's runtime permissions and asks the missing ones through the
// transparent PermissionActivity, so any Context (also the Application) can ask.
package com.ysbing.ypermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PermissionManager {

    public static abstract class PermissionsListener {
        public abstract void onPermissionGranted();

        public void onPermissionDenied(List<NoPermission> noPermissionList) {
        }
    }

    public static class NoPermission {
        public final String permission;

        public NoPermission(String permission) {
            this.permission = permission;
        }
    }

    private static final HashMap<Integer, PermissionsListener> waiting = new HashMap<>();
    private static int nextId;

    /** Granted at once when nothing is missing; else after the user's answer, on the main thread. The listener may be null. */
    public static void requestPermission(Context context, String[] permissions, PermissionsListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        int id = ++nextId;
        waiting.put(id, listener);
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_ID, id)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A permission without a result (request cancelled) counts as denied. */
    static void onResult(int id, String[] asked, String[] permissions, int[] results) {
        PermissionsListener listener = waiting.remove(id);
        if (listener == null) {
            return;
        }
        List<NoPermission> denied = new ArrayList<>();
        for (String p : asked) {
            int i = permissions == null ? -1 : Arrays.asList(permissions).indexOf(p);
            if (i < 0 || i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(new NoPermission(p));
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
