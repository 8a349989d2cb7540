/*
 * Drives the three player screens end to end, against a real AudioCacheService instance and a
 * local media server on port 8089. setUp clears static state, builds the cache service and
 * registers it with the shadow application, so an activity's bindService receives that same
 * instance and the test can ask it for file paths. start builds an activity and runs the services
 * it starts. row lays out the track list so its visible rows exist, and choose opens a row's popup
 * and fires one menu item, just as a user would.
 */
package com.galberia.hainistuiwimboharmonize;

import static com.galberia.hainistuiwimboharmonize.Host.app;
import static com.galberia.hainistuiwimboharmonize.Host.idle;
import static com.galberia.hainistuiwimboharmonize.Host.runStartedServices;
import static com.galberia.hainistuiwimboharmonize.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The one cache instance shared with the activities; tests read downloaded file paths from it.
     */
    private AudioCacheService cache;
    private StandInServer media;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to this component returns a binder around cache, so no second AudioCacheService
        // is created.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), new ServiceBinder<AudioCacheService>(cache));
        // The path is relative, so tests must run from the project root, where the server reads
        // its catalog. The port is fixed because the track URLs in the playlist resources name
        // localhost:8089.
        media = new StandInServer(new File("stubs/server"), 8089);
        media.start();
    }

    @After
    public void tearDown() {
        media.stop();
    }

    static <T extends AudioPlayerActivity> T start(Class<T> player) {
        // setup takes the activity through create, start and resume, which is when it starts its
        // playlist manager.
        T activity = Robolectric.buildActivity(player).setup().get();
        // Runs that manager so the playlist is expanded or loaded before the caller reads rows;
        // the other started intents are dropped.
        runStartedServices();
        return activity;
    }

    static String row(AudioPlayerActivity player, int position, int field) {
        // Delivers pending broadcasts first, so the adapter reflects the latest status.
        idle();
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recyclerView);
        // RecyclerView makes its child views only during layout. Measuring and laying it out at
        // 320 by 480 binds the rows that fit, and position is then a child index that equals the
        // adapter position while the list is unscrolled. A position past the rows that fit gives a
        // null child and a NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        return ((TextView) list.getChildAt(position).findViewById(field)).getText().toString();
    }

    static void choose(AudioPlayerActivity player, int position, int item) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recyclerView);
        // Called only for its layout, so the row's view exists before it is clicked.
        row(player, position, R.id.title);
        // The click makes the activity show its popup, and the latest shadow popup is that one.
        list.getChildAt(position).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the menu listener directly with the item found by id; idle then runs what the item
        // posted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistTheNextStartLoadsIt() {
        Audioplayer_1580605928_12569bb6d3 first = start(Audioplayer_1580605928_12569bb6d3.class);
        assertEquals("Morning Light", row(first, 0, R.id.title));
        assertEquals("A short middle tone", row(first, 1, R.id.description));
        assertEquals("READY", row(first, 1, R.id.status));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1580605928_12569bb6d3_PlaylistManager.readStatus(app()));
        assertTrue(new File(app().getFilesDir(), "Audioplayer_1580605928_12569bb6d3.playlist").exists());
        assertTrue(AudioCacheService.getCacheMap("Audioplayer_1580605928_12569bb6d3.cache") != null);

        // Clears the in-memory playlist, so the second start must read the saved file; that load
        // reports FRESH.
        Audioplayer_1580605928_12569bb6d3_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1580605928_12569bb6d3 next = start(Audioplayer_1580605928_12569bb6d3.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1580605928_12569bb6d3_PlaylistManager.readStatus(app()));
        assertEquals("Quiet Harbour", row(next, 1, R.id.title));
    }

    @Test
    public void playDownloadsTheTrackThenPlaysTheCachedFile() {
        Audioplayer_1580605936_6645c6fbbd player = start(Audioplayer_1580605936_6645c6fbbd.class);
        // Kept before playing because the cache is keyed by the original URL, not by the local
        // file.
        String uri = player.tracks.get(0).path;
        choose(player, 0, AudioPlayerActivity.ITEM_PLAY);
        // The download is only queued at this point; runStartedServices below fetches it from the
        // media server and returns the audio service's intents.
        assertEquals("QUEUED", row(player, 0, R.id.status));
        List<Intent> others = runStartedServices();
        assertEquals("DOWNLOADED", row(player, 0, R.id.status));

        String path = cache.getFilePath(uri);
        assertTrue(new File(path).exists());
        // Registers a 500 ms duration with no preparation delay for the cached path; without it
        // the shadow player rejects the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The play intent is taken as the last non-IntentService start.
        Intent play = others.get(others.size() - 1);
        // Runs onStartCommand with flags 0 and start id 1, the path the system uses for the play
        // intent.
        AudioService audio = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        idle();
        // Proves the audio service played the cached local file rather than streaming the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        assertTrue(audio.player.isPlaying());

        // The track is already cached, so a second play starts the audio service at once with no
        // download, still passing the original URL.
        choose(player, 0, AudioPlayerActivity.ITEM_PLAY);
        Intent again = shadowOf(app()).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, again.getAction());
        assertEquals(uri, again.getStringExtra(AudioService.EXTRA_URI));
    }

    @Test
    public void theTrackPopupDownloadsCancelsAndDeletes() throws Exception {
        final Audioplayer_1580605932_7bffe2a776 player = start(Audioplayer_1580605932_7bffe2a776.class);
        choose(player, 1, AudioPlayerActivity.ITEM_DOWNLOAD);
        // The download intent is taken but not run yet, so the cancel can reach the downloader
        // first.
        Intent download = shadowOf(app()).getNextStartedService();
        choose(player, 1, AudioPlayerActivity.ITEM_CANCEL_DOWNLOAD);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel goes through onStartCommand before onHandleIntent runs the queued download,
        // so the download finds itself cancelled.
        downloader.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals("CANCELLED", row(player, 1, R.id.status));

        choose(player, 1, AudioPlayerActivity.ITEM_DOWNLOAD);
        runStartedServices();
        // The file object is captured while the download exists, so its removal can be checked
        // after the delete.
        final File file = new File(cache.getFilePath(player.tracks.get(1).path));
        assertEquals("DOWNLOADED", row(player, 1, R.id.status));
        choose(player, 1, AudioPlayerActivity.ITEM_DELETE_DOWNLOAD);
        // Deleting finishes off the test thread, so the status is polled until the row returns to
        // READY.
        waitFor(() -> "READY".equals(row(player, 1, R.id.status)));
        assertFalse(file.exists());
    }
}
