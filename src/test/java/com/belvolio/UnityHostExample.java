/*
 * Drives the permission and sharing plugin from a game's side inside Robolectric and prints each
 * answer instead of asserting it. It sets UnityPlayer.currentActivity first, fakes the manifest
 * list and the grants, queries PermissionUtil, then follows requestPermission into
 * RequestPermissionActivity and answers its request by hand. It then registers an ACTION_SEND
 * receiver to run SocialSender and SocialActivity. Messages to Unity are read from the
 * UnitySendMessage log tag and cleared after each print, so each printout holds only what arrived
 * since the previous one.
 */
package com.belvolio;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.belvolio.permissioncheck.PermissionUtil;
import com.belvolio.permissioncheck.RequestPermissionActivity;
import com.belvolio.socialsender.SocialActivity;
import com.belvolio.socialsender.SocialSender;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

/**
 * Plays the Unity game's part, as its C# code would through AndroidJavaClass, and prints what the
 * plugin answers. Not a test: run it with mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        // The game's activity, which Unity hands the plugin.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before any plugin call, because the request and share intents below are read
        // back from this activity's shadow.
        UnityPlayer.currentActivity = game;

        // The game's manifest requests the camera and the microphone; the player granted the camera.
        ShadowPackageManager device = shadowOf(game.getPackageManager());
        // Writing requestedPermissions into the package info fakes the manifest list; which names
        // are granted is kept separately, by the application shadow below.
        device.getInternalMutablePackageInfo(game.getPackageName()).requestedPermissions =
                new String[]{CAMERA, RECORD_AUDIO};
        shadowOf(game.getApplication()).grantPermissions(CAMERA);

        // With CAMERA granted and RECORD_AUDIO not, the tests expect check() to name RECORD_AUDIO
        // here, since nothing has been asked for yet, and the granted and denied lists to split
        // the two names.
        System.out.println("check() = " + Arrays.toString(PermissionUtil.check()));
        System.out.println("getApplicationPermissions() = " + Arrays.toString(PermissionUtil.getApplicationPermissions()));
        System.out.println("getGrantedPermissions() = " + Arrays.toString(PermissionUtil.getGrantedPermissions()));
        System.out.println("getDeniedPermission() = " + Arrays.toString(PermissionUtil.getDeniedPermission()));
        System.out.println("hasPermission(RECORD_AUDIO) = " + PermissionUtil.hasPermission(RECORD_AUDIO));

        // CAMERA is already held, so the started intent's pName should carry only RECORD_AUDIO.
        PermissionUtil.requestPermission(new String[]{CAMERA, RECORD_AUDIO});
        Intent request = shadowOf(game).getNextStartedActivity();
        System.out.println("requestPermission([CAMERA, RECORD_AUDIO]) started "
                + request.getComponent().getClassName() + ", pName = " + Arrays.toString(request.getStringArrayExtra("pName")));
        // Building the activity runs onCreate, which issues the system request; the shadow records
        // it and shows no dialog.
        RequestPermissionActivity dialog = Robolectric.buildActivity(RequestPermissionActivity.class, request).setup().get();
        PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        System.out.println("the system asks the player for " + Arrays.toString(asked.requestedPermissions) + "; the player allows");
        // The grant must be made in the shadow before answering, because the result callback only
        // records the names as asked for and tells Unity; it changes nothing that is held.
        shadowOf(game.getApplication()).grantPermissions(asked.requestedPermissions);
        // One result entry matches the single name asked for; the activity stores that name in the
        // requested-permissions preferences, sends one message to Unity and finishes.
        dialog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        printUnityMessages();
        // Both names are held now, so check() should give NON_REQUIRED_PERMISSION, as the tests
        // expect when all is granted.
        System.out.println("check() = " + Arrays.toString(PermissionUtil.check()));

        // A Twitter app that takes ACTION_SEND is on the device.
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Share");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        // The activity has to exist before its filter can be added; without both, SocialSender
        // shows the missing-app toast and starts nothing.
        device.addActivityIfNotPresent(twitter);
        device.addIntentFilterForActivity(twitter, send);

        new SocialSender().sendTwitter("Playing now", "https://example.com/game", "/sdcard/score.png");
        System.out.println("sendTwitter(...) started " + describe(shadowOf(game).getNextStartedActivity()));
        // With no package given and an empty image path, the intent should target no package, use
        // text/plain and join message and url with a tab.
        new SocialSender().sendToSocial("Playing now", "https://example.com/game", "");
        System.out.println("sendToSocial(message, url, imagePath) started " + describe(shadowOf(game).getNextStartedActivity()));

        // The game starts SocialActivity with its six extras; Twitter answers RESULT_OK.
        Intent share = new Intent(game, SocialActivity.class)
                .putExtra("package", "com.twitter.android")
                .putExtra("message", "Playing now")
                .putExtra("url", "https://example.com/game")
                .putExtra("imagePath", "")
                .putExtra("targetObject", "ShareButton")
                .putExtra("targetMethod", "OnShareResult");
        // Setup runs onCreate, which starts the share intent for result.
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, share).setup().get();
        IntentForResult started = shadowOf(social).getNextStartedActivityForResult();
        System.out.println("SocialActivity started for result " + describe(started.intent));
        // Feeding RESULT_OK back sends targetObject, targetMethod and the result name to Unity,
        // here ShareButton OnShareResult RESULT_OK, and finishes the activity.
        shadowOf(social).receiveResult(started.intent, Activity.RESULT_OK, null);
        printUnityMessages();
    }

    private static String describe(Intent intent) {
        // EXTRA_TEXT is split on the newline so that a url and a message on separate lines print
        // as two items; the tab-joined text prints as one.
        return intent.getAction() + " to " + intent.getPackage() + ", type " + intent.getType()
                + ", text " + Arrays.toString(intent.getStringExtra(Intent.EXTRA_TEXT).split("\n"))
                + ", stream " + intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void printUnityMessages() {
        System.out.println("to Unity: " + UnityMessages.all());
        // Clearing the log keeps the next print to later messages only.
        ShadowLog.reset();
    }
}
