/*
 * Reports and requests Android runtime permissions for a Unity player activity, all through static
 * methods. Declared permissions are read from the app's own PackageInfo and sorted into granted or
 * denied with ContextCompat. The no-argument entry points read UnityPlayer.currentActivity, so it
 * must be set before they are called. They never return null: an empty result becomes a
 * one-element array holding a marker constant. Requests go to RequestPermissionActivity under the
 * extra "pName", and getUserRejectStatus reads the preferences file named by REQUESTED_PERMISSIONS
 * to separate a permission that was refused before from one never asked.
 */
package com.belvolio.permissioncheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Marker values returned as the only element of a String[] in place of a permission list.
     */
    private static final String OLDER_VERSION = "OLDER_VERSION";
    private static final String NON_REQUIRED_PERMISSION = "NON_REQUIRED_PERMISSION";
    private static final String USER_REJECTED = "USER_REJECTED";
    private static final String NON_GRANTED_PERMISSION = "NON_GRANTED_PERMISSION";
    private static final String NON_DENIED_PERMISSION = "NON_DENIED_PERMISSION";
    // The permissions that RequestPermissionActivity has had an answer for, as booleans.
    static final String REQUESTED_PERMISSIONS = "com.belvolio.permissioncheck.requested";

    /**
     * Below API 23 permissions are granted at install, so OLDER_VERSION returns at once. Otherwise
     * the denied declared permissions are collected. Example: CAMERA and RECORD_AUDIO declared,
     * only CAMERA denied and never asked, gives {CAMERA}; with nothing denied it gives
     * {NON_REQUIRED_PERMISSION}, the same marker as an app that declares nothing.
     */
    public static String[] check() {
        String[] denyList = null;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[]{OLDER_VERSION};
        }

        // The application context serves the package and permission queries, while the activity
        // itself is needed for the rationale check.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();


        String[] requestedPermissions = PermissionUtil.getApplicationPermissions(context);
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            return new String[]{NON_REQUIRED_PERMISSION};
        }

        denyList = PermissionUtil.getDeniedPermissions(context, requestedPermissions);

        if (denyList == null) {
            denyList = new String[]{NON_REQUIRED_PERMISSION};
        }
        else if(!getUserRejectStatus(activity, denyList)) {
            return new String[]{USER_REJECTED};
        }

        return denyList;
    }

    public static String[] getApplicationPermissions() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String[] requestedPermissions = PermissionUtil.getApplicationPermissions(context);
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            return new String[]{NON_REQUIRED_PERMISSION};
        }

        return requestedPermissions;
    }

    /**
     * Uses the GET_PERMISSIONS flag. requestedPermissions is null when the manifest declares none,
     * and null also comes back if the own package is not found, so callers test for both null and
     * length zero.
     */
    public static String[] getApplicationPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            String packageName = context.getPackageName();
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return packageInfo.requestedPermissions;
    }

    public static String[] getGrantedPermissions() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String[] requestedPermissions = PermissionUtil.getApplicationPermissions(context);
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            return new String[]{NON_REQUIRED_PERMISSION};
        }

        String[] grantList = PermissionUtil.getGrantedPermissions(context, requestedPermissions);

        if (grantList == null) {
            grantList = new String[]{NON_GRANTED_PERMISSION};
        }

        return grantList;
    }

    /**
     * Keeps the entries that are PERMISSION_GRANTED, in declared order. It returns null rather
     * than an empty array when none match or the input is null or empty.
     */
    public static String[] getGrantedPermissions(Context context, String[] requestedPermissions) {
        String[] grantList = null;

        List<String> grantPermission = new ArrayList<String>();

        if (requestedPermissions != null && requestedPermissions.length != 0) {
            for (String requestedPermission : requestedPermissions) {
                if (ContextCompat.checkSelfPermission(context, requestedPermission) == PackageManager.PERMISSION_GRANTED) {
                    grantPermission.add(requestedPermission);
                }
            }
            if (!grantPermission.isEmpty()) {
                grantList = grantPermission.toArray(new String[0]);
            }
        }

        return grantList;
    }

    public static String[] getDeniedPermission() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String[] requestedPermissions = PermissionUtil.getApplicationPermissions(context);
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            return new String[]{NON_REQUIRED_PERMISSION};
        }

        String[] denyList = PermissionUtil.getDeniedPermissions(context, requestedPermissions);

        if (denyList == null) {
            denyList = new String[]{NON_DENIED_PERMISSION};
        }

        return denyList;
    }

    /**
     * Same scan for PERMISSION_DENIED. Null means nothing is denied: check() turns it into
     * NON_REQUIRED_PERMISSION and getDeniedPermission() into NON_DENIED_PERMISSION.
     */
    public static String[] getDeniedPermissions(Context context, String[] requestedPermissions) {
        String[] denyList = null;

        List<String> denyPermission = new ArrayList<String>();

        if (requestedPermissions != null && requestedPermissions.length != 0) {
            for (String requestedPermission : requestedPermissions) {
                if (ContextCompat.checkSelfPermission(context, requestedPermission) == PackageManager.PERMISSION_DENIED) {
                    denyPermission.add(requestedPermission);
                }
            }
            if (!denyPermission.isEmpty()) {
                denyList = denyPermission.toArray(new String[0]);
            }
        }

        return denyList;
    }

    /**
     * Returns false as soon as one permission that was asked for before should not show a
     * rationale, and true for an empty array. A permission never asked for shows no rationale
     * either, and does not count as rejected. denyList must not be null.
     */
    public static Boolean getUserRejectStatus(Activity activity, String[] denyList){
        // A missing key reads as false, so a permission with no recorded answer cannot make this
        // method return false.
        SharedPreferences requested = activity.getSharedPreferences(REQUESTED_PERMISSIONS, Context.MODE_PRIVATE);
        for (String s : denyList) {
            if (requested.getBoolean(s, false) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends only the names not yet held: for {CAMERA, INTERNET} with INTERNET granted, the extra
     * is {CAMERA}. If all are held, an empty array is still sent and the activity still starts.
     * permissionNames must not be null.
     */
    public static void requestPermission(String[] permissionNames) {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        ArrayList<String> plist = new ArrayList<String>();

        for (int i = 0; i < permissionNames.length; i++) {
            if (!hasPermission(permissionNames[i])) {
                plist.add(permissionNames[i]);
            }
        }

        intent.putExtra("pName", plist.toArray(new String[0]));
        activity.startActivity(intent);
    }

    public static void requestPermission(String permissionName) {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, RequestPermissionActivity.class);

        // If the permission is already held, the Unity object "PermissionUtil" gets
        // OnRequestPermissionsResult with an empty string, and execution still goes on to start
        // the request activity.
        if (hasPermission(permissionName)) {
            UnityPlayer.UnitySendMessage(
                    "PermissionUtil", "OnRequestPermissionsResult", "");
        }

        Log.d("Unity", "startRequestActivity");

        intent.putExtra("pName", new String[]{permissionName});
        activity.startActivity(intent);
    }

    /**
     * Below API 23 every permission counts as held. From API 23 on, checkCallingOrSelfPermission
     * on the application context decides.
     */
    public static boolean hasPermission(String permissionName) {
        Activity activity = UnityPlayer.currentActivity;
        boolean permissionStatus = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = activity.getApplicationContext();
            permissionStatus = context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
        }

        return permissionStatus;
    }
}
