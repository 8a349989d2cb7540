/*
 * Runs each test over all three playlist managers. They offer the same operations under different
 * static names (getActionPrefix or getPrefix, getLoadedPlaylist or getCurrentPlaylist, isSaving in
 * place of isSavingOrExpanding), so a Manager adapter maps one set of calls onto each. Every run
 * builds a new service instance, handles one intent on the test thread and idles, so the manager's
 * broadcasts land in seen before the assertions. The current playlist and status are static, so
 * within a test they carry from one run to the next; that is how a save followed by a load is
 * checked.
 */
package com.galberia.hainistuiwimboharmonize;

import static com.galberia.hainistuiwimboharmonize.Host.actions;
import static com.galberia.hainistuiwimboharmonize.Host.app;
import static com.galberia.hainistuiwimboharmonize.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The three PlaylistManagers, each run as a screen runs it: intents, then its broadcasts and
 * readStatus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix across all three managers, unlike action and broadcast
     * names, which use each manager's own prefix.
     */
    private static final String EXTRA = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.";

    /** One manager, through its own static members. */
    abstract static class Manager {
        /**
         * Actions are prefix plus "action.NAME" and broadcasts are prefix plus "broadcast.NAME".
         */
        final String prefix;
        /**
         * Used for file names, playlist ids and assertion messages, so a failure names the
         * manager.
         */
        final String name;
        /**
         * The instance from the latest create; the cancel test calls onStartCommand on it.
         */
        Service service;

        Manager(String prefix, String name) {
            this.prefix = prefix;
            this.name = name;
        }

        /**
         * Implementations also store the new instance in service.
         */
        abstract Service create();

        abstract void handle(Intent intent);

        abstract Intent loadIntent(String filename);

        abstract Playlist current();

        abstract void setCurrent(Playlist p);

        abstract PlaylistStatus status();

        abstract boolean isExpanding();

        abstract boolean isSavingOrExpanding();
    }

    /**
     * Builds new adapters on every call, so a service left from one test never reaches another.
     */
    private static List<Manager> managers() {
        return Arrays.asList(
                new Manager(Audioplayer_1580605928_12569bb6d3_PlaylistManager.getActionPrefix(), "12569bb6d3") {
                    Service create() { return service = Robolectric.buildService(Audioplayer_1580605928_12569bb6d3_PlaylistManager.class).create().get(); }
                    void handle(Intent i) { ((Audioplayer_1580605928_12569bb6d3_PlaylistManager) service).onHandleIntent(i); }
                    Intent loadIntent(String f) { return Audioplayer_1580605928_12569bb6d3_PlaylistManager.createLoadIntent(app(), f); }
                    Playlist current() { return Audioplayer_1580605928_12569bb6d3_PlaylistManager.getLoadedPlaylist(); }
                    void setCurrent(Playlist p) { Audioplayer_1580605928_12569bb6d3_PlaylistManager.setLoadedPlaylist(p); }
                    PlaylistStatus status() { return Audioplayer_1580605928_12569bb6d3_PlaylistManager.readStatus(app()); }
                    boolean isExpanding() { return Audioplayer_1580605928_12569bb6d3_PlaylistManager.isExpanding(app()); }
                    boolean isSavingOrExpanding() { return Audioplayer_1580605928_12569bb6d3_PlaylistManager.isSavingOrExpanding(app()); }
                },
                new Manager(Audioplayer_1580605932_7bffe2a776_PlaylistManager.getActionPrefix(), "7bffe2a776") {
                    Service create() { return service = Robolectric.buildService(Audioplayer_1580605932_7bffe2a776_PlaylistManager.class).create().get(); }
                    void handle(Intent i) { ((Audioplayer_1580605932_7bffe2a776_PlaylistManager) service).onHandleIntent(i); }
                    Intent loadIntent(String f) { return Audioplayer_1580605932_7bffe2a776_PlaylistManager.createLoadIntent(app(), f); }
                    Playlist current() { return Audioplayer_1580605932_7bffe2a776_PlaylistManager.getCurrentPlaylist(); }
                    void setCurrent(Playlist p) { Audioplayer_1580605932_7bffe2a776_PlaylistManager.setCurrentPlaylist(p); }
                    PlaylistStatus status() { return Audioplayer_1580605932_7bffe2a776_PlaylistManager.readStatus(app()); }
                    boolean isExpanding() { return Audioplayer_1580605932_7bffe2a776_PlaylistManager.isExpanding(app()); }
                    boolean isSavingOrExpanding() { return Audioplayer_1580605932_7bffe2a776_PlaylistManager.isSavingOrExpanding(app()); }
                },
                new Manager(Audioplayer_1580605936_6645c6fbbd_PlaylistManager.getPrefix(), "6645c6fbbd") {
                    Service create() { return service = Robolectric.buildService(Audioplayer_1580605936_6645c6fbbd_PlaylistManager.class).create().get(); }
                    void handle(Intent i) { ((Audioplayer_1580605936_6645c6fbbd_PlaylistManager) service).onHandleIntent(i); }
                    Intent loadIntent(String f) { return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.createLoadIntent(app(), f); }
                    Playlist current() { return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.getCurrentPlaylist(); }
                    void setCurrent(Playlist p) { Audioplayer_1580605936_6645c6fbbd_PlaylistManager.setCurrentPlaylist(p); }
                    PlaylistStatus status() { return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.readStatus(app()); }
                    boolean isExpanding() { return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.isExpanding(app()); }
                    // For this manager the combined check asks only isSaving; isExpanding is still
                    // asked on its own, so both states are covered.
                    boolean isSavingOrExpanding() { return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.isSaving(app()); }
                });
    }

    /**
     * Holds the latest recording. Earlier receivers stay registered until reset, but each one
     * filters on its own manager's prefix.
     */
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        // Clears receivers and cache maps left by other test classes in this process.
        Host.reset();
    }

    private List<Intent> record(Manager m) {
        // Listens for the five broadcasts the managers send, under this manager's "broadcast."
        // prefix.
        return seen = Host.record(m.prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    private void run(Manager m, Intent intent) {
        // A new instance per run, so no per-instance state carries between runs.
        m.create();
        m.handle(intent);
        // Delivers the broadcasts sent during handling into seen.
        idle();
    }

    private Intent expandIntent(Manager m, String filename) {
        Intent i = new Intent(m.prefix + "action.EXPAND");
        // The player_1 arrays supply two tracks: files, titles, descriptions and types in matching
        // order.
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.player_1_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.player_1_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.player_1_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.player_1_track_types);
        // With no file name, the intent only expands and never saves; the test of a missing
        // current playlist relies on this.
        if (filename != null) {
            i.putExtra(EXTRA + "FILENAME", filename);
            i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return i;
    }

    @Test
    public void expandSavesAPlaylistThatALaterLoadReturns() {
        for (Manager m : managers()) {
            record(m);
            // Has an id and a name but no tracks; the expansion must keep both and add the tracks.
            Playlist empty = new Playlist("id-" + m.name, "Name " + m.name);
            m.setCurrent(empty);
            run(m, expandIntent(m, m.name + ".playlist"));
            // Expanding with a file name must broadcast EXPANDED and then SAVED, in that order.
            assertEquals(m.name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(seen));
            assertEquals(PlaylistStatus.SAVED, m.status());
            assertFalse(m.isExpanding() || m.isSavingOrExpanding());
            Playlist expanded = m.current();
            assertEquals("id-" + m.name, expanded.id);
            assertEquals("Name " + m.name, expanded.name);
            assertEquals(2, expanded.tracks.size());
            assertEquals("Quiet Harbour", expanded.tracks.get(1).title);
            assertEquals("http://localhost:8089/audio/tone_b.wav", expanded.tracks.get(1).path);
            assertEquals("A short middle tone", expanded.tracks.get(1).description);
            assertEquals("audio", expanded.tracks.get(1).trackType);
            // The expansion installs the very same object as the audio service's static playlist,
            // not a copy.
            assertSame("AudioService plays through the expanded playlist", expanded, AudioService.playlist);

            seen.clear();
            // Cleared so the load must read the file saved above.
            m.setCurrent(null);
            run(m, m.loadIntent(m.name + ".playlist"));
            assertEquals(m.name, Arrays.asList("PLAYLIST_LOADED"), actions(seen));
            assertEquals("id-" + m.name, seen.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A file loaded with no age limit reports FRESH.
            assertEquals(PlaylistStatus.FRESH, m.status());
            assertEquals("Quiet Harbour", m.current().tracks.get(1).title);
            assertSame(m.current(), AudioService.playlist);
        }
    }

    @Test
    public void loadReportsAMissingUnreadableStaleOrUnnamedFile() throws Exception {
        // Written once before the loop, so all three managers read the same unreadable file.
        try (OutputStream out = app().openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        for (Manager m : managers()) {
            record(m);
            // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND, not
            // ERROR.
            run(m, m.loadIntent("missing.playlist"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(seen));
            assertEquals("NOT_FOUND", seen.get(0).getStringExtra(EXTRA + "STATUS"));

            run(m, m.loadIntent("broken.playlist"));
            // An unreadable file is checked only through the status; its broadcast is cleared
            // later.
            assertEquals(m.name, PlaylistStatus.ERROR_LOADING, m.status());

            m.setCurrent(new Playlist("p", "n"));
            run(m, new Intent(m.prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
            // At least 5 ms pass after the save, so the load below with a 1 ms maximum age finds
            // the file too old; for example, an age of 5 exceeds 1 and gives STALE.
            Thread.sleep(5);
            seen.clear();
            run(m, m.loadIntent("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(m.name, PlaylistStatus.STALE, m.status());
            assertEquals("STALE", seen.get(0).getStringExtra(EXTRA + "STATUS"));

            seen.clear();
            // An empty file name gives an ERROR broadcast and ERROR_LOADING, not NOT_LOADED.
            run(m, m.loadIntent(""));
            assertEquals(Arrays.asList("ERROR"), actions(seen));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status());
        }
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        for (Manager m : managers()) {
            record(m);
            m.setCurrent(null);
            // With no current playlist, expanding fails with ERROR_EXPANDING.
            run(m, expandIntent(m, null));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status());
            run(m, new Intent(m.prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "x.playlist"));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status());
            assertEquals(Arrays.asList("ERROR", "ERROR"), actions(seen));
            // The failed save must not leave an empty file behind.
            assertFalse(app().getFileStreamPath("x.playlist").exists());
        }
    }

    @Test
    public void cancelStopsALoadOrAnExpand() {
        for (Manager m : managers()) {
            record(m);
            m.setCurrent(new Playlist("p", "n"));
            // Saving first means the load below would succeed if it were not cancelled.
            run(m, new Intent(m.prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "c.playlist"));
            Playlist before = m.current();
            seen.clear();

            m.create();
            // The cancel reaches this instance through onStartCommand before the load is handled,
            // so the load is cancelled from the start.
            m.service.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
            m.handle(m.loadIntent("c.playlist"));
            idle();
            assertEquals(m.name, PlaylistStatus.CANCELLED_LOADING, m.status());

            // A fresh instance receives its own cancel before the expand.
            m.create();
            m.service.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
            m.handle(expandIntent(m, "c.playlist"));
            idle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status());
            assertEquals(Arrays.asList("ERROR", "ERROR"), actions(seen));
            // Neither the cancelled load nor the cancelled expand replaced the static playlist.
            assertSame(before, m.current());
        }
    }

    @Test
    public void aCancelledFileOrExpanderStopsItsWork() throws Exception {
        Playlist p = new Playlist("p", "n");
        p.tracks.add(new AudioItem("u", "t", "d", "audio"));
        // The saved playlist holds one track.
        new Playlist.PlaylistFile(p).write(app(), "f.playlist");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Marked cancelled before reading, so the read stops and readPlaylist gives null.
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.read(app(), "f.playlist");
        assertTrue(file.isCancelled());
        assertNull(file.readPlaylist(app()));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "n");
        // The expander starts with p's single track list.
        expander.tracks = p.tracks;
        // Cancelled before expanding, so the two entries are not added: build keeps 1 track
        // instead of 1 + 2 = 3.
        expander.cancel();
        Playlist built = expander.expand(new String[]{ "a", "b" }, new String[]{ "A", "B" },
                new String[]{ "", "" }, new String[]{ "audio", "audio" }).build();
        assertTrue(expander.isCancelled());
        assertEquals(1, built.tracks.size());
    }
}
