/*
 * Test helper that registers itself with the app's LocalBroadcastManager as soon as it is built.
 * It keeps every matching intent in arrival order, so a test can read received, last or lastSaid
 * after starting work. Nothing here unregisters it, so it keeps recording for the rest of the
 * test.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only if every category of the intent is in it, and the app's broadcasts
        // carry CATEGORY_DEFAULT, so without this nothing would be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    Intent last() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    // The last broadcast's action without its prefix, and its STATUS extra.
    String lastSaid() {
        // Throws NullPointerException when nothing has been received yet.
        Intent intent = last();
        String action = intent.getAction();
        String status = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PlaylistManager.extra.STATUS");
        // An action ending in ".SAVED" with STATUS "FRESH" gives "SAVED FRESH"; with no STATUS
        // extra it gives just "SAVED".
        return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }
}
