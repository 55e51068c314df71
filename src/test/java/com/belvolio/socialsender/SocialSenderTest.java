/*
 * Checks the ACTION_SEND intents that SocialSender builds: the target package, the MIME type taken
 * from the image extension, how EXTRA_TEXT is laid out, and the file Uri in EXTRA_STREAM. Each
 * test reuses GameActivity, whose play() clears its list of started intents, and onlyStarted()
 * takes the one intent that a call should produce.
 */
package com.belvolio.socialsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SocialSenderTest {

    /**
     * The url and message are joined with the platform line separator, so the expectations use the
     * same value.
     */
    private static final String NL = System.getProperty("line.separator");

    @Before
    public void setUp() {
        GameActivity.play();
    }

    private static Intent onlyStarted() {
        // Fails when a call starts no intent or more than one; removing the intent empties the
        // list for the next call in the same test.
        assertEquals(1, GameActivity.started.size());
        Intent intent = GameActivity.started.remove(0);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    private static Parcelable stream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void sendTwitterSharesUrlMessageAndPngToTwitter() throws Exception {
        GameActivity.install("com.twitter.android");
        new SocialSender().sendTwitter("hello", "http://example.com", "/sdcard/shot.PNG");

        Intent intent = onlyStarted();
        assertEquals("com.twitter.android", intent.getPackage());
        // The upper-case .PNG still gives image/png, and the url comes before the message.
        assertEquals("image/png", intent.getType());
        assertEquals("http://example.com" + NL + "hello", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File("/sdcard/shot.PNG")), stream(intent));
    }

    @Test
    public void theImageExtensionGivesTheType() throws Exception {
        GameActivity.install("com.facebook.katana");
        new SocialSender().sendFacebook("http://example.com", "/sdcard/shot.jpeg");
        Intent intent = onlyStarted();
        assertEquals("com.facebook.katana", intent.getPackage());
        // A .jpeg path gives image/jpg; with no message, the text is the url followed by the
        // separator.
        assertEquals("image/jpg", intent.getType());
        assertEquals("http://example.com" + NL, intent.getStringExtra(Intent.EXTRA_TEXT));

        GameActivity.install("com.example.chat");
        // The four-argument form names the package first; with no url and no image, the type is
        // text/plain, the text is the message alone and EXTRA_STREAM is absent.
        new SocialSender().sendToSocial("com.example.chat", "hello", "", "");
        intent = onlyStarted();
        assertEquals("text/plain", intent.getType());
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(stream(intent));
    }

    @Test
    public void nothingStartsWhenTheAppIsMissingOrThereIsNothingToSend() throws Exception {
        new SocialSender().sendTwitter("hello", "http://example.com", "");
        // No app is installed for the package, so the toast shows and nothing starts.
        assertTrue(ShadowToast.showedToast("対象のアプリがインストールされていません"));
        assertTrue(GameActivity.started.isEmpty());

        GameActivity.install("com.twitter.android");
        ShadowToast.reset();
        // With the app installed but every argument empty, nothing starts and the missing-app
        // toast does not show.
        new SocialSender().sendTwitter("", "", "");
        assertFalse(ShadowToast.showedToast("対象のアプリがインストールされていません"));
        assertTrue(GameActivity.started.isEmpty());
    }

    @Test
    public void sendToSocialWithoutPackageSharesToAnyApp() {
        new SocialSender().sendToSocial("hello", "http://example.com", "");
        Intent intent = onlyStarted();
        // The three-argument form sets no package, so any app taking ACTION_SEND can answer, and
        // it joins message and url with a tab, not the line separator.
        assertNull(intent.getPackage());
        assertEquals("text/plain", intent.getType());
        assertEquals("hello\thttp://example.com", intent.getStringExtra(Intent.EXTRA_TEXT));

        // An image path switches the type to image/png and attaches the file Uri; an empty url
        // leaves the text as the message alone.
        new SocialSender().sendToSocial("hello", "", "/sdcard/shot.png");
        intent = onlyStarted();
        assertEquals("image/png", intent.getType());
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), stream(intent));
    }
}
