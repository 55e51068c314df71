/*
 * Runs SocialActivity as the game starts it, with the target package, message, url, image path and
 * the Unity object and method to answer, on the shared GameActivity. Setup starts the share intent
 * for result. The tests feed result codes back and check the message that reaches Unity and that
 * the activity finishes, and they check the toast path when no app handles the package.
 */
package com.belvolio.socialsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belvolio.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {

    private GameActivity game;

    @Before
    public void setUp() {
        game = GameActivity.play();
    }

    /** Starts SocialActivity as the game does, with the six extras. */
    private SocialActivity startAsTheGame(String packageName) {
        Intent intent = new Intent(game, SocialActivity.class)
                .putExtra("package", packageName)
                .putExtra("message", "hello")
                .putExtra("url", "http://example.com")
                .putExtra("imagePath", "")
                .putExtra("targetObject", "Share")
                .putExtra("targetMethod", "OnShared");
        return Robolectric.buildActivity(SocialActivity.class, intent).setup().get();
    }

    @Test
    public void eachShareResultReachesUnityAndTheActivityFinishes() throws Exception {
        GameActivity.install("com.twitter.android");
        // A code above RESULT_FIRST_USER is expected to be reported as RESULT_FIRST_USER, so the
        // message names the range and not the exact value.
        int[] resultCodes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER + 4};
        String expected = "";
        // expected grows every round because UnityMessages reads the whole log, which is not
        // cleared between rounds.
        for (int i = 0; i < resultCodes.length; i++) {
            SocialActivity social = startAsTheGame("com.twitter.android");
            IntentForResult share = shadowOf(social).getNextStartedActivityForResult();
            assertEquals("com.twitter.android", share.intent.getPackage());
            // Each share is started for result with request code 28.
            assertEquals(28, share.requestCode);

            shadowOf(social).receiveResult(share.intent, resultCodes[i], null);
            expected += "Share OnShared " + new String[]{"RESULT_OK", "RESULT_CANCELED", "RESULT_FIRST_USER"}[i] + "|";
            assertEquals(expected, UnityMessages.all());
            assertTrue(social.isFinishing());
        }
    }

    @Test
    public void facebookOpensTheSharerLinkForTheUrl() {
        // For com.facebook.katana, EXTRA_TEXT is only the sharer address with the url as its u
        // parameter; the message is left out.
        SocialActivity social = startAsTheGame("com.facebook.katana");
        IntentForResult share = shadowOf(social).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", share.intent.getPackage());
        assertEquals("https://m.facebook.com/sharer.php?u=http://example.com",
                share.intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMissingAppToastsAndFinishesWithoutTellingUnity() {
        // With no app installed for the package, no intent starts; a toast shows, the activity
        // finishes and Unity gets no message.
        SocialActivity social = startAsTheGame("com.twitter.android");
        assertNull(shadowOf(social).getNextStartedActivityForResult());
        assertTrue(ShadowToast.showedToast("対象のアプリがインストールされていません"));
        assertTrue(social.isFinishing());
        assertEquals("", UnityMessages.all());
    }
}
