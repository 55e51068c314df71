package com.belvolio.socialsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity for the sharing tests. SocialSender keeps the first activity it sees for the
 * life of the sandbox, so every sharing test plays with that one, and it keeps
 * the intents that it starts, which a later test's Robolectric no longer records.
 */
public class GameActivity extends Activity {

    static final List<Intent> started = new ArrayList<>();
    private static GameActivity game;

    static GameActivity play() {
        if (game == null) {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
        }
        UnityPlayer.currentActivity = game;
        started.clear();
        return game;
    }

    /** Makes an app that takes ACTION_SEND of any type present on the device. */
    static void install(String packageName) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        started.add(intent);
    }
}
