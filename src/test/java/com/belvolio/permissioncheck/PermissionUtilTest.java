/*
 * Checks PermissionUtil's reports and its request path against a Robolectric activity whose
 * manifest list and grants are set per test. Each test installs a fresh activity as
 * UnityPlayer.currentActivity, writes the requested names into the package info and grants the
 * first name. The lists are read back in manifest order, with a marker string where a list would
 * be empty. Request tests follow the started intent into RequestPermissionActivity, answer its
 * recorded request by hand, and read what reached Unity from the log.
 */
package com.belvolio.permissioncheck;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belvolio.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    /**
     * The logged line joins object, method and message with spaces, so the trailing space is the
     * empty message.
     */
    private static final String TO_UNITY = "PermissionUtil OnRequestPermissionsResult ";

    private Activity game;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before each test so the plugin works on this test's activity and not an earlier one.
        UnityPlayer.currentActivity = game;
        packageManager = shadowOf(game.getPackageManager());
    }

    /** What the game's manifest requests; the first name is granted. */
    private void gameRequests(String... names) {
        // Callers must pass at least one name, since names[0] is granted next.
        packageManager.getInternalMutablePackageInfo(game.getPackageName()).requestedPermissions = names;
        shadowOf(game.getApplication()).grantPermissions(names[0]);
    }

    @Test
    public void checkGivesDeniedNamesUntilOneAskedForShowsNoRationale() {
        // Only CAMERA is granted, so check() gives the other two names in manifest order.
        gameRequests(CAMERA, RECORD_AUDIO, READ_CONTACTS);
        // First launch: nothing was asked for yet, so no rationale shows.
        assertArrayEquals(new String[]{RECORD_AUDIO, READ_CONTACTS}, PermissionUtil.check());

        PermissionUtil.requestPermission(new String[]{RECORD_AUDIO, READ_CONTACTS});
        RequestPermissionActivity request = Robolectric.buildActivity(RequestPermissionActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        // Denying both records both names as asked for, so from here on the result of check()
        // turns on the rationale flags set next.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        packageManager.setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        packageManager.setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        assertArrayEquals(new String[]{RECORD_AUDIO, READ_CONTACTS}, PermissionUtil.check());

        // The player denied READ_CONTACTS for good.
        packageManager.setShouldShowRequestPermissionRationale(READ_CONTACTS, false);
        // An asked-for name that shows no rationale collapses the whole answer to the single
        // USER_REJECTED marker, even though RECORD_AUDIO still shows its rationale.
        assertArrayEquals(new String[]{"USER_REJECTED"}, PermissionUtil.check());
    }

    @Test
    public void checkGivesNonRequiredWhenNothingIsRequestedOrAllIsGranted() {
        // A null manifest list yields NON_REQUIRED_PERMISSION from both check() and
        // getApplicationPermissions().
        packageManager.getInternalMutablePackageInfo(game.getPackageName()).requestedPermissions = null;
        assertArrayEquals(new String[]{"NON_REQUIRED_PERMISSION"}, PermissionUtil.check());
        assertArrayEquals(new String[]{"NON_REQUIRED_PERMISSION"}, PermissionUtil.getApplicationPermissions());

        // The only requested name is granted, so nothing is left to ask and check() gives the same
        // marker.
        gameRequests(CAMERA);
        assertArrayEquals(new String[]{"NON_REQUIRED_PERMISSION"}, PermissionUtil.check());
    }

    @Test
    public void listsGivePermissionsInManifestOrder() {
        // RECORD_AUDIO is granted by gameRequests and READ_CONTACTS here, leaving CAMERA denied in
        // the middle; the lists then keep manifest order, not grant order.
        gameRequests(RECORD_AUDIO, CAMERA, READ_CONTACTS);
        shadowOf(game.getApplication()).grantPermissions(READ_CONTACTS);

        assertArrayEquals(new String[]{RECORD_AUDIO, CAMERA, READ_CONTACTS}, PermissionUtil.getApplicationPermissions());
        assertArrayEquals(new String[]{RECORD_AUDIO, READ_CONTACTS}, PermissionUtil.getGrantedPermissions());
        assertArrayEquals(new String[]{CAMERA}, PermissionUtil.getDeniedPermission());
        assertTrue(PermissionUtil.hasPermission(READ_CONTACTS));
        assertFalse(PermissionUtil.hasPermission(CAMERA));
    }

    @Test
    public void listsGiveMarkersWhenNothingIsGrantedOrDenied() {
        gameRequests(CAMERA);
        // With the only name granted, the denied list is the NON_DENIED_PERMISSION marker; after
        // denying it, the granted list becomes NON_GRANTED_PERMISSION.
        assertArrayEquals(new String[]{"NON_DENIED_PERMISSION"}, PermissionUtil.getDeniedPermission());

        shadowOf(game.getApplication()).denyPermissions(CAMERA);
        assertArrayEquals(new String[]{"NON_GRANTED_PERMISSION"}, PermissionUtil.getGrantedPermissions());
    }

    @Test
    public void requestPermissionAsksForTheNamesNotHeldThenTellsUnity() {
        gameRequests(CAMERA, RECORD_AUDIO);
        PermissionUtil.requestPermission(new String[]{CAMERA, RECORD_AUDIO});

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), started.getComponent().getClassName());
        // CAMERA is held, so only RECORD_AUDIO is passed on.
        assertArrayEquals(new String[]{RECORD_AUDIO}, started.getStringArrayExtra("pName"));

        RequestPermissionActivity request = Robolectric.buildActivity(RequestPermissionActivity.class, started).setup().get();
        PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, asked.requestedPermissions);
        // Until the answer comes, nothing is sent and the activity stays open, waiting for the
        // callback.
        assertEquals("", UnityMessages.all());
        assertFalse(request.isFinishing());

        // The device answers the dialog.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The answer brings exactly one message, and the activity finishes.
        assertEquals(TO_UNITY + "|", UnityMessages.all());
        assertTrue(request.isFinishing());
    }

    @Test
    public void requestingWhatIsHeldTellsUnityAtOnce() {
        gameRequests(CAMERA);
        // Passed as a single argument, the name brings the message at once, and the started intent
        // still carries CAMERA in pName.
        PermissionUtil.requestPermission(CAMERA);
        assertEquals(TO_UNITY + "|", UnityMessages.all());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(game).getNextStartedActivity().getStringArrayExtra("pName"));

        // The array form leaves CAMERA out of pName, so onCreate finds an empty array, requests
        // nothing, sends the second message itself and finishes.
        PermissionUtil.requestPermission(new String[]{CAMERA});
        Intent started = shadowOf(game).getNextStartedActivity();
        RequestPermissionActivity request = Robolectric.buildActivity(RequestPermissionActivity.class, started).setup().get();
        assertNull(shadowOf(request).getLastRequestedPermission());
        assertEquals(TO_UNITY + "|" + TO_UNITY + "|", UnityMessages.all());
        assertTrue(request.isFinishing());
    }
}
