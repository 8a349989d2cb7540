/*
 * Checks the track-info lookup of the two players that offer it, against StandInServer's catalog.
 * setUp starts the server on any free port and stores its URL in the "settings" preferences, which
 * the players read when they look a track up. lookUp picks the track-info item, checks that a
 * progress dialog opens and waits until the activity no longer holds that dialog. The lookup then
 * ends either in the tag editor dialog (tagDialogPending set) or in a toast.
 */
package com.galberia.hainistuiwimboharmonize;

import static com.galberia.hainistuiwimboharmonize.Host.app;
import static com.galberia.hainistuiwimboharmonize.Host.waitFor;
import static com.galberia.hainistuiwimboharmonize.PlayerTest.choose;
import static com.galberia.hainistuiwimboharmonize.PlayerTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StandInServer;

/**
 * Track info from the two players that offer it, against the stand-in metadata service.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StandInServer service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port; start returns the port actually bound.
        service = new StandInServer(new File("stubs/server"), 0);
        int port = service.start();
        // commit writes at once, before any player starts and reads the URL.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("metadata_service_url", "http://localhost:" + port + "/").commit();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private static String field(AudioPlayerActivity player, int id) {
        return ((TextView) player.tagEditor.findViewById(id)).getText().toString();
    }

    private static void lookUp(final AudioPlayerActivity player, int track) throws Exception {
        // Cleared so the assertions after a lookup reflect only this lookup.
        player.tagDialogPending = false;
        // Dialogs shown earlier are counted, so the index below is the first dialog this lookup
        // shows.
        int shown = ShadowDialog.getShownDialogs().size();
        choose(player, track, AudioPlayerActivity.ITEM_TRACK_INFO);
        assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        waitFor(() -> shadowOf(player).getDialogById(AudioPlayerActivity.DIALOG_LOOKING_UP) == null);
    }

    @Test
    public void theTagEditorShowsWhatTheCatalogKnowsOfATrack() throws Exception {
        // Both players share one server and one preferences file.
        AudioPlayerActivity[] players = { start(Audioplayer_1580605932_7bffe2a776.class), start(Audioplayer_1580605936_6645c6fbbd.class) };
        String[] artists = { "Low Pass", "The Placeholders" };
        for (int p = 0; p < 2; p++) {
            AudioPlayerActivity player = players[p];
            lookUp(player, 0);
            // The latest dialog is the tag editor, still showing while tagDialogPending is set.
            assertTrue(ShadowDialog.getLatestDialog().isShowing() && player.tagDialogPending);
            assertEquals(player.tracks.get(0).title, field(player, R.id.tagTitle));
            assertEquals(artists[p], field(player, R.id.tagArtist));
            assertEquals(player.tracks.get(0).path, field(player, R.id.tagPath));

            // Untitled Sketch shares no word with the catalog, Field Recording too few.
            lookUp(player, 1);
            assertTrue(player.tagDialogPending);
            assertEquals(player.tracks.get(1).title, field(player, R.id.tagTitle));
            // With no match, artist and genre stay empty while title and path still come from the
            // track.
            assertEquals("", field(player, R.id.tagArtist));
            assertEquals("", field(player, R.id.tagGenre));
            assertEquals(player.tracks.get(1).path, field(player, R.id.tagPath));
        }
    }

    @Test
    public void withTheServiceDownTheLookupEndsInAToast() throws Exception {
        AudioPlayerActivity[] players = { start(Audioplayer_1580605932_7bffe2a776.class), start(Audioplayer_1580605936_6645c6fbbd.class) };
        // Stopped before any lookup, so every request fails to connect.
        service.stop();
        for (AudioPlayerActivity player : players) {
            // Resets toasts so the assertion below sees only this lookup's toast.
            ShadowToast.reset();
            lookUp(player, 0);
            // A failed lookup leaves no tag dialog pending.
            assertFalse(player.tagDialogPending);
            assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals("unreachable: retryable, the id is kept", player.tracks.get(0).title, player.pendingMbid);
        }
    }
}
