/*
 * Base for player screens that list a playlist's tracks and act on them. onCreate registers a
 * local receiver, asks this player's PlaylistManager to load its saved playlist, and starts and
 * binds AudioCacheService. A missing playlist is rebuilt from the subclass's resource arrays, and
 * loaded or expanded playlists are copied into tracks for the adapter. Each row's popup plays,
 * downloads, cancels, deletes or looks up a track. Cache actions need cacheService, which is null
 * until binding completes, and track info is offered only when a subclass returns a match
 * listener.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: its playlist through its own PlaylistManager, the tracks' downloads through
 * AudioCacheService, playback through AudioService, and, where a player supplies the listeners,
 * track info from the metadata service.
 */
public abstract class AudioPlayerActivity extends DashboardActivity {
    private static final String PREFIX = "com.galberia.hainistuiwimboharmonize.";
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Dialog ids, used with showDialog and told apart in onCreateDialog.
     */
    static final int DIALOG_TAG_EDITOR = 2;
    static final int DIALOG_LOOKING_UP = 3;
    /**
     * Popup menu item ids, used by onTrackAction to pick the action.
     */
    static final int ITEM_PLAY = 1;
    static final int ITEM_DOWNLOAD = 2;
    static final int ITEM_CANCEL_DOWNLOAD = 3;
    static final int ITEM_DELETE_DOWNLOAD = 4;
    static final int ITEM_TRACK_INFO = 5;

    /** The action prefix of this player's PlaylistManager. */
    abstract String getManagerPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** This player's files, titles, descriptions and track types arrays. */
    abstract int[] getTrackArrays();

    /** The track-info listeners; a player without track info returns null. */
    TrackMatcher.Listener createMatchListener(AudioItem track) {
        return null;
    }

    TrackInfoListener createTrackInfoListener(AudioItem track) {
        return null;
    }

    Runnable createNoTrackInfo(AudioItem track) {
        return null;
    }

    Runnable createTrackInfoFailure() {
        return null;
    }

    /**
     * The adapter's data: a copy of the current playlist's tracks, replaced as a whole by
     * showPlaylist.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Null until onServiceConnected and again after a disconnect; every use checks for null.
     */
    AudioCacheService cacheService;
    PopupMenu trackPopup;
    TrackMatcher matcher;
    View tagEditor;
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagGenre;
    String tagComment;
    String tagPath;
    boolean tagDialogPending;
    String pendingMbid;
    private RowAdapter adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The instanceof check keeps a binder of another type from being cast.
            if (binder instanceof ServiceBinder) {
                cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
                // Tells the service which cache file this screen's tracks use; the name comes from
                // the subclass's class name.
                cacheService.setCurrentFile(getCacheFileName());
                // The rows bound before the connection show an empty status, so they are rebound
                // now that statuses can be read.
                updateViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved playlist, the playlist is built from resources instead.
                expandFromResources();
            } else if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(getPlaylist());
            } else {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // Every other cache broadcast just refreshes the rows; only ERROR with a message
                // also shows a toast.
                if ((PREFIX + "AudioCache.broadcast.ERROR").equals(action) && message != null)
                    Toast.makeText(AudioPlayerActivity.this, message, Toast.LENGTH_LONG).show();
                updateViews();
            }
        }
    };

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    String getPlaylistFileName() {
        // Example: a subclass FooActivity uses "FooActivity.playlist", so each player keeps its
        // own playlist file.
        return getClass().getSimpleName() + ".playlist";
    }

    String getCacheFileName() {
        return getClass().getSimpleName() + ".cache";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
        adapter = new RowAdapter() {
            @Override
            void bind(Row row, int position) {
                AudioItem track = tracks.get(position);
                row.title.setText(track.title);
                row.description.setText(track.description);
                // Shows an empty status until the cache service is bound.
                row.status.setText(cacheService != null ? cacheService.getItem(track.path).status.name() : "");
            }

            @Override
            void onClick(View view, int position) {
                showTrackPopup(view, tracks.get(position));
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        // The adapter is attached before any broadcast can call updateViews, which would fail on a
        // null adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        for (String s : new String[]{ "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
            filter.addAction(getManagerPrefix() + "broadcast." + s);
        for (String s : new String[]{ "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED" })
            filter.addAction(PREFIX + "AudioCache.broadcast." + s);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the services are started, so their first broadcasts
        // are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(createLoadIntent(getPlaylistFileName()));
        // Starting the cache service as well as binding to it keeps it running after onDestroy
        // unbinds.
        startService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // These undo the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist: an empty current playlist, expanded from this player's arrays and
     * saved, so the next start loads it.
     */
    void expandFromResources() {
        setPlaylist(new Playlist(getClass().getSimpleName(), String.valueOf(getTitle())));
        // The array order is files, titles, descriptions and track types, so getTrackArrays must
        // return at least four ids.
        int[] arrays = getTrackArrays();
        Intent expand = createLoadIntent(getPlaylistFileName()).setAction(getManagerPrefix() + "action.EXPAND");
        expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", arrays[0]);
        expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", arrays[1]);
        expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        // Saving after expanding writes the playlist file, so the next start gets PLAYLIST_LOADED
        // instead of NOT_LOADED.
        expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the list empty.
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        updateViews();
    }

    void updateViews() {
        adapter.notifyDataSetChanged();
    }

    void showTrackPopup(View anchor, final AudioItem track) {
        // Only one popup is kept at a time; a new one dismisses the previous.
        closeTrackPopup();
        trackPopup = new PopupMenu(this, anchor);
        trackPopup.getMenu().add(0, ITEM_PLAY, 0, R.string.play);
        trackPopup.getMenu().add(0, ITEM_DOWNLOAD, 0, R.string.download);
        trackPopup.getMenu().add(0, ITEM_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
        trackPopup.getMenu().add(0, ITEM_DELETE_DOWNLOAD, 0, R.string.delete_download);
        // createMatchListener is called here only as a test, and is called again when the action
        // runs.
        if (createMatchListener(track) != null)
            trackPopup.getMenu().add(0, ITEM_TRACK_INFO, 0, R.string.track_info);
        trackPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onTrackAction(item.getItemId(), track);
                // Returning true marks the click as handled.
                return true;
            }
        });
        trackPopup.show();
    }

    void closeTrackPopup() {
        if (trackPopup != null) {
            trackPopup.dismiss();
            trackPopup = null;
        }
    }

    void onTrackAction(int itemId, AudioItem track) {
        if (itemId == ITEM_PLAY) {
            play(track);
        } else if (itemId == ITEM_TRACK_INFO) {
            // Track info returns right after starting the match; the result comes back through the
            // listeners the subclass supplies.
            showDialog(DIALOG_LOOKING_UP);
            matcher = new TrackMatcher(this, createMatchListener(track), createTrackInfoFailure());
            matcher.match(track.title);
            return;
        } else if (cacheService != null) {
            if (itemId == ITEM_DOWNLOAD)
                cacheService.queueDownload(track.path);
            else if (itemId == ITEM_CANCEL_DOWNLOAD)
                cacheService.cancelDownload(track.path);
            else if (itemId == ITEM_DELETE_DOWNLOAD)
                cacheService.deleteCachedFile(track.path);
        }
        closeTrackPopup();
    }

    /**
     * Plays the cached file; a track not in the cache is downloaded first, and AudioService plays
     * it when the download ends.
     */
    void play(AudioItem track) {
        Intent playIntent = AudioService.createPlayIntent(this, track.path, getCacheFileName());
        if (cacheService != null && !cacheService.isInCache(track.path)) {
            // Using the path's hash code as the request code gives each track its own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an existing one with
            // the same code.
            PendingIntent autoplay = PendingIntent.getService(this, track.path.hashCode(), playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            cacheService.download(track.path, false, true, autoplay);
        } else {
            startService(playIntent);
        }
    }

    /**
     * A usable match goes on to the track-info request; without one the tag editor opens with
     * the title and path alone.
     */
    void applyItemScore(AudioItem track, ItemScore itemScore) {
        // This relies on matcher having been set by onTrackAction for the same lookup.
        if (itemScore != null && itemScore.isUsable())
            matcher.fetchTrackInfo(itemScore.mbid, createTrackInfoListener(track));
        else
            createNoTrackInfo(track).run();
    }

    void fillTagEditor() {
        // The view exists only after onCreateDialog has built the tag editor dialog.
        if (tagEditor == null)
            return;
        ((TextView) tagEditor.findViewById(R.id.tagTitle)).setText(tagTitle);
        ((TextView) tagEditor.findViewById(R.id.tagArtist)).setText(tagArtist);
        ((TextView) tagEditor.findViewById(R.id.tagAlbum)).setText(tagAlbum);
        ((TextView) tagEditor.findViewById(R.id.tagGenre)).setText(tagGenre);
        ((TextView) tagEditor.findViewById(R.id.tagComment)).setText(tagComment);
        ((TextView) tagEditor.findViewById(R.id.tagPath)).setText(tagPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TAG_EDITOR) {
            tagEditor = getLayoutInflater().inflate(R.layout.tag_editor, null);
            // The OK button has no listener, so it only dismisses the dialog, which clears
            // tagDialogPending through the dismiss listener.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(tagEditor)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    tagDialogPending = false;
                }
            });
            return dialog;
        }
        if (id == DIALOG_LOOKING_UP) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onCreateDialog builds the editor once, but this runs on every showDialog, so each
        // showing gets the current tag fields.
        if (id == DIALOG_TAG_EDITOR)
            fillTagEditor();
    }
}
