/*
 * Builds ACTION_SEND share intents and starts them from the current Unity activity. The
 * four-argument builder picks a MIME type from the image file extension, joins url and message
 * into the text, and attaches the image as a file Uri. It returns the intent only if an activity
 * of the given package resolves it, and then pins the intent to that package; sendToSocial and
 * SocialActivity consume that result. The three-argument builder makes an unpinned intent without
 * these checks. ACTIVITY and CONTEXT are static state shared by every instance.
 */
package com.belvolio.socialsender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class SocialSender {
    private static final String LOG_TAG = "Unity";

    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    private static final String TEXT_INTENT_TYPE = "text/plain";
    private static final String PNG_INTENT_TYPE = "image/png";
    private static final String JPG_INTENT_TYPE = "image/jpg";
    private static final String PNG_EXTENSION = ".png";

    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Captured once, at class initialization. UnityPlayer.currentActivity must therefore be set at
     * first use, and a later change of the current activity is not seen here.
     */
    private static final Activity ACTIVITY = UnityPlayer.currentActivity;
    private static final Context CONTEXT = ACTIVITY.getApplicationContext();

    public void sendTwitter(String message, String url, String imagePath) {
        Log.d(LOG_TAG, "SendTwitter");
        sendToSocial(TWITTER_PACKAGE_NAME, message, url, imagePath);
    }

    public void sendFacebook(String url, String imagePath) {
        Log.d(LOG_TAG, "SendFacebook");
        sendToSocial(FACEBOOK_PACKAGE_NAME, "", url, imagePath);
    }

    /**
     * Starts the unpinned intent with no null check or exception handling, so the system picks the
     * handler.
     */
    public void sendToSocial(String message, String url, String imagePath) {

        Intent intent = getSendSocialIntent(message, url, imagePath);

        ACTIVITY.startActivity(intent);

    }

    /**
     * Nothing starts when getSendSocialIntent returns null; it toasts a missing app itself. Any
     * exception thrown by startActivity is caught and reported with a short toast.
     */
    public void sendToSocial(String packageName, String message, String url, String imagePath) {
        Intent sender = getSendSocialIntent(packageName, message, url, imagePath);
        if (sender == null) {
            return;
        }


        try {
            ACTIVITY.startActivity(sender);
        } catch (Exception e) {
            ACTIVITY.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(CONTEXT, "アプリケーションの起動に失敗しました", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * The type is text/plain without an image and image/png with any image, whatever its
     * extension. The text is message, then a tab and url when url is non-empty: "hi" and "u" give
     * "hi\tu".
     */
    public Intent getSendSocialIntent(String message, String url, String imagePath) {

        Intent sender = new Intent();
        sender.setAction(Intent.ACTION_SEND);

        sender.setType((imagePath == null || imagePath.equals("")) ? TEXT_INTENT_TYPE : PNG_INTENT_TYPE);

        String sendMessage = message;

        if (url != null && !url.equals("")) {
            sendMessage += "\t" + url;
        }

        sender.putExtra(Intent.EXTRA_TEXT, sendMessage);

        if (imagePath != null && !imagePath.equals("")) {
            File file = new File(imagePath);
            Uri uri = Uri.fromFile(file);
            sender.putExtra(Intent.EXTRA_STREAM, uri);
        }

        return sender;

    }

    /**
     * Returns null when the type is text/plain and there is no text, or when no activity in
     * packageName handles the intent. text/plain comes only from an imagePath with no dot, so
     * "a.png" with an empty message and url still yields an intent carrying only the image.
     */
    public Intent getSendSocialIntent(String packageName, String message, String url, String imagePath) {
        Intent sender = new Intent(Intent.ACTION_SEND);

        String type = getIntentType(imagePath);


        sender.setType(type);


        // 送る文字の整形
        String sendFormatText = getSendFormatText(message, url);


        if (isNotNullOrEmpty(sendFormatText)) {
            sender.putExtra(Intent.EXTRA_TEXT, sendFormatText);
        }

        // 画像もテキストも無い場合はnullを返す
        if (type.equals(TEXT_INTENT_TYPE) && !isNotNullOrEmpty(sendFormatText)) {
            Log.d(LOG_TAG, "Exception");
            return null;
        }

        // 画像の添付
        if (isNotNullOrEmpty(imagePath)) {
            File file = new File(imagePath);
            Uri sendImageUri = Uri.fromFile(file);
            sender.putExtra(Intent.EXTRA_STREAM, sendImageUri);
        }

        // The query runs before setPackage, so it lists every handler of the type and extras, and
        // packageName is looked for among them.
        Boolean available = isSenderPackageInstalled(packageName, sender);
        if (!available) {

            ACTIVITY.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(CONTEXT, "対象のアプリがインストールされていません", Toast.LENGTH_LONG).show();
                }
            });
            Log.d(LOG_TAG, "NotAvailable");
            // 対象のアプリが無い場合はnullを返す
            sender = null;
        }
        else {
            // 送信先のパッケージを指定する
            sender.setPackage(packageName);
        }

        return sender;


    }

    /**
     * Scans the activities that resolve sender (flags 0) and returns true at the first one whose
     * package name equals packageName.
     */
    @NonNull
    private Boolean isSenderPackageInstalled(String packageName, Intent sender)
    {
        Log.d(LOG_TAG, "CheckedPackageName = " + packageName);

        Boolean available = false;
        PackageManager packageManager = CONTEXT.getPackageManager();

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(sender, 0);

        for(ResolveInfo resolveInfo:resolveInfoList) {

            Log.d(LOG_TAG, resolveInfo.activityInfo.packageName);
            if(resolveInfo.activityInfo.packageName.equals(packageName)){
                available = true;
                return available;
            }
        }
        Log.d(LOG_TAG, "パッケージが見つからない");

        return available;
    }

    /**
     * The url comes first, then the line separator, then message: "u" and "m" give "u" + NEW_LINE
     * + "m". A url alone keeps the trailing separator, a message alone is returned as is, and with
     * neither the result is "".
     */
    private String getSendFormatText(String message, String url) {
        String sendFormatText = "";

        // URLが存在する場合はURLとメッセージの間に改行を入れる
        if (isNotNullOrEmpty(url)) {
            sendFormatText += url + NEW_LINE;
        }

        if (isNotNullOrEmpty(message)) {
            sendFormatText += message;
        }
        return sendFormatText;
    }

    @NonNull
    private Boolean isNotNullOrEmpty(String message) {
        return (message != null && !message.equals(""));
    }

    /**
     * Uses the text after the last dot, case-insensitively: "a.PNG" gives image/png, "a.jpeg" or
     * "a.gif" gives image/jpg, and "" or a path with no dot gives text/plain. imagePath must not
     * be null, because lastIndexOf is called on it.
     */
    private String getIntentType(String imagePath) {

        String type = "";

        int index = imagePath.lastIndexOf(".");
        if (index != -1) {

            String ext = imagePath.substring(index + 1).toLowerCase(Locale.getDefault());

            if (ext.equalsIgnoreCase("png")) {
                type = PNG_INTENT_TYPE;
            }
            else {
                type = JPG_INTENT_TYPE;
            }

        }
        else {
            type = TEXT_INTENT_TYPE;
        }
        return type;
    }
}
