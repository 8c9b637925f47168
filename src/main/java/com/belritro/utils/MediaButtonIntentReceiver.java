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

        if (event.getAction() == KeyEvent.ACTION_DOWN && PlayerService.getInstance() != null) {
            Intent toggleIntent = new Intent(context, PlayerService.class);
            toggleIntent.setAction("action.ACTION_TOGGLE");
            context.startService(toggleIntent);
        }

        abortBroadcast();
    }

}
