package com.belvolio.socialsender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Set;

/**
 * Started with extras naming the target package, the text, and the Unity object and method to call
 * back. It starts the share and finishes once a result arrives or the start fails.
 */
public class SocialActivity extends Activity {

    private static final String LOG_TAG = "Unity";

    private static final int REQUEST_CODE = 28;

    private static final String UNITY_SEND_MESSAGE_TARGET_OBJECT_KEY = "targetObject";
    private static final String UNITY_SEND_MESSAGE_TARGET_METHOD_KEY = "targetMethod";

    private static final String RESULT_FIRST_USER = "RESULT_FIRST_USER";
    private static final String RESULT_CANCELED = "RESULT_CANCELED";
    private static final String RESULT_OK = "RESULT_OK";

    private static final String PACKAGE_NAME_KEY = "package";
    private static final String SEND_MESSAGE_KEY = "message";
    private static final String SEND_URL_KEY = "url";
    private static final String SEND_IMAGE_PATH_KEY = "imagePath";


    private String unitySendMessageTargetObject;
    private String unitySendMessageTargetMethod;

    private String senderPackageName;
    private String sendMessage;
    private String sendURL;
    private String sendImagePath;

    private Context context;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toast context comes from the Unity activity, not from this one.
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();

        send();
    }

    private void send() {
        getIntentData();

        // senderPackageName must be present in the extras, because equals is called on it
        // directly.
        if (senderPackageName.equals("com.facebook.katana")) {
            // facebookはシェア用リンクのアクティビティで送る
            sendFacebook();
        }
        else {
            SocialSender sender = new SocialSender();
            Intent intent = sender.getSendSocialIntent(senderPackageName, sendMessage, sendURL, sendImagePath);

            Log.d(LOG_TAG, "intent is not null ? => " + (intent != null));

            // getSendSocialIntent returns null when there is neither text nor image, or when the
            // target app is not installed (it toasts that itself); then nothing starts and this
            // activity finishes without calling Unity. Any exception from starting the intent is
            // caught here: a toast is shown and this activity finishes without calling Unity.
            if (intent == null) {
                this.finish();
                return;
            }
            try {
                startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(
                                context, "アプリケーションの起動に失敗しました", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                e.printStackTrace();
                this.finish();
            }

        }
    }

    private void sendFacebook() {
        Intent intent = new Intent();
        intent.setPackage("com.facebook.katana");
        // The shared text is the sharer link for sendURL; sendMessage and sendImagePath are not
        // used on this path. The result still comes back through REQUEST_CODE.
        intent.setClassName("com.facebook.katana", "ShareLinkActivity");
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, "https://m.facebook.com/sharer.php?u=" + sendURL);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // The extras bundle must be present; every field below is read from it.
        Bundle bundle = intent.getExtras();

        unitySendMessageTargetObject = bundle.getString(UNITY_SEND_MESSAGE_TARGET_OBJECT_KEY);
        unitySendMessageTargetMethod = bundle.getString(UNITY_SEND_MESSAGE_TARGET_METHOD_KEY);


        senderPackageName = bundle.getString(PACKAGE_NAME_KEY);
        Log.d(LOG_TAG, senderPackageName);

        sendMessage = bundle.getString(SEND_MESSAGE_KEY);
        if (sendMessage == null) sendMessage = "";
        Log.d(LOG_TAG, sendMessage);

        sendURL = bundle.getString(SEND_URL_KEY);
        // A missing message, url or imagePath becomes "", so later checks and Log.d, which throws
        // on a null message, see an empty string rather than null. getIntentType calls lastIndexOf
        // on imagePath.
        if (sendURL == null) sendURL = "";
        Log.d(LOG_TAG, sendURL);

        sendImagePath = bundle.getString(SEND_IMAGE_PATH_KEY);
        if (sendImagePath == null) sendImagePath = "";
        Log.d(LOG_TAG, sendImagePath);

        Log.d(LOG_TAG, "EndGetIntentData");
    }


    /**
     * Receive sending result
     * Unity側に結果を送信
     *
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only REQUEST_CODE results reach Unity. The returned extras are logged, not forwarded.
        // The activity finishes for any request code.
        switch (requestCode) {
            case REQUEST_CODE:
                Bundle bundle = null;
                if (data != null) {
                    bundle = data.getExtras();
                }

                Log.d(LOG_TAG, "bundle is null ? => " + (bundle == null));

                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Log.v(LOG_TAG, "key : " + key);
                    }
                }
                // Unity側にデータを送る。
                resultSendToUnity(resultCode);
                break;
            default:
                break;
        }

        // アクティビティを閉じる
        this.finish();
    }

    private void resultSendToUnity(int resultCode) {
        String convertedResultCodeString = convertToStringResultCode(resultCode);
        // The target object and method come from the extras of the starting intent.
        UnityPlayer.UnitySendMessage(unitySendMessageTargetObject, unitySendMessageTargetMethod, convertedResultCodeString);

    }

    /**
     * RESULT_OK (-1) and RESULT_CANCELED (0) map to their names. Every other code, e.g. 1 or 5,
     * maps to "RESULT_FIRST_USER".
     */
    private String convertToStringResultCode(int resultCode) {
        String convertedResultCodeString = "";
        if (resultCode == Activity.RESULT_OK){
            convertedResultCodeString = RESULT_OK;
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            convertedResultCodeString = RESULT_CANCELED;
        }
        else
        {
            convertedResultCodeString = RESULT_FIRST_USER;
        }

        return convertedResultCodeString;

    }
}
