package com.belvolio.permissioncheck;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

/**
 * Started by PermissionUtil.requestPermission with the names under "pName". It asks for them, and
 * once the answer comes it tells Unity and finishes.
 */
public class RequestPermissionActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissionNames = getIntent().getStringArrayExtra("pName");

        // Only names not yet held are passed on, so the array can be empty: Android refuses an
        // empty request, and there is nothing to ask.
        if (permissionNames.length == 0) {
            resultSendToUnity();
            return;
        }

        ActivityCompat.requestPermissions(this, permissionNames, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An interrupted request answers with no permissions, and none counts as asked for.
        SharedPreferences.Editor requested = getSharedPreferences(PermissionUtil.REQUESTED_PERMISSIONS, MODE_PRIVATE).edit();
        for (String permission : permissions) {
            requested.putBoolean(permission, true);
        }
        requested.apply();
        resultSendToUnity();
    }

    private void resultSendToUnity() {
        UnityPlayer.UnitySendMessage("PermissionUtil", "OnRequestPermissionsResult", "");
        this.finish();
    }
}
