/*
 * Builds the share chooser: a plain-text send intent with the app name as subject and the share
 * text as body.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.Activity;
import android.content.Intent;

/**
 * Intents that share the app.
 */
final class ShareIntents {
    private ShareIntents() {
    }

    /**
     * A chooser for a plain-text ACTION_SEND of the app's share text.
     */
    static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        // Wrapping the intent in a chooser makes the system offer its app picker each time, titled
        // with the menu's share label.
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
