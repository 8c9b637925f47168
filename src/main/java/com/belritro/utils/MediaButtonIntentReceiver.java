/*
 * Receives media-button broadcasts and turns hardware play, pause, headset-hook and stop key
 * presses into ACTION_TOGGLE or ACTION_STOP commands for PlayerService.
 */
package com.belritro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belritro.musics.PlayerService;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Received!", Toast.LENGTH_SHORT).show();

        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        // Each key does its own action: play/pause keys toggle, stop stops, and keys the player has
        // no action for (next, previous) do nothing.
        int key = event.getKeyCode();
        // && binds tighter than ||, so PLAY counts only while stopped and PAUSE only while
        // playing; for example, PLAY while already playing gives false and, not being STOP, sends
        // nothing.
        boolean toggle = key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY && !PlayerService.isPlaying()
                || key == KeyEvent.KEYCODE_MEDIA_PAUSE && PlayerService.isPlaying();
        // Only key-down is acted on, so the matching key-up does not toggle a second time; nothing
        // is sent while no PlayerService instance exists.
        if (event.getAction() == KeyEvent.ACTION_DOWN && PlayerService.getInstance() != null
                && (toggle || key == KeyEvent.KEYCODE_MEDIA_STOP)) {
            Intent toggleIntent = new Intent(context, PlayerService.class);
            toggleIntent.setAction(toggle ? "action.ACTION_TOGGLE" : "action.ACTION_STOP");
            context.startService(toggleIntent);
        }

        // Stops lower-priority receivers of the ordered broadcast from also handling the key.
        abortBroadcast();
    }

}
