/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Load, expand and save intents are handled one at a time in
 * onHandleIntent. Cancel intents are caught first in onStartCommand on the main thread, which sets
 * a volatile flag, cancels the active loader or expander and stops the service. The resulting
 * playlist is kept in a static field that other classes read. Every status change is committed to
 * shared preferences, so the static query helpers can see the last status from any ContextWrapper.
 * Expansion builds a playlist from four string-array resources and can save it afterwards.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580605932_7bffe2a776_PlaylistManager extends IntentService
{
    /**
     * This string is both the broadcast action prefix and the preferences file name. readStatus
     * opens the file by QUALIFIED_NAME and saveStatusPreference opens it by PREFERENCES, so the
     * two must stay equal or the helpers will read a different file.
     */
    private static final String QUALIFIED_NAME = "com.galberia.hainistuiwimboharmonize.Audioplayer_1580605932_7bffe2a776" + ".PlaylistManager";
    private static final String ACTION_PREFIX = QUALIFIED_NAME + '.';
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.STATUS";
    private static final String PREFERENCES = QUALIFIED_NAME;
    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * Static, so it is shared by every instance of the service and by its readers. It is written
     * on the worker thread by the broadcast methods and by setCurrentPlaylist from elsewhere.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status for this instance, read by onDestroy on the main thread.
     * Callers outside the service see the persisted copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread. No shown code clears
     * it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default
     * that onHandleIntent uses when this extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580605932_7bffe2a776_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return(intent);
    }

    /**
     * This is null until a load, an expand or setCurrentPlaylist has set it.
     */
    static Playlist getCurrentPlaylist()
    {
        return(currentPlaylist);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The value reflects the last status
     * committed, possibly by an earlier instance of the service. If the stored text is not an enum
     * name, Enum.valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(QUALIFIED_NAME, MODE_PRIVATE);
        
        if(preferences != null)
            if(preferences.contains(STATUS_PREFERENCE))
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE,
                                                                      PlaylistStatus.UNKNOWN.name()));
        
        return(status);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Every broadcast action this service sends starts with this prefix, so receivers can build
     * their filters from it.
     */
    static public String getActionPrefix()
    {
        return(ACTION_PREFIX);
    }

    /**
     * Replaces the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(final Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * The same field holds the reader during a load and the writer during a save. It is volatile
     * because onDestroy and onStartCommand cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1580605932_7bffe2a776_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1580605932_7bffe2a776_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // This must run before any broadcast is sent, because every broadcast method uses
        // broadcastManager without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, playlistLoader holds a writer, so its state is left alone.
        // Otherwise a pending or running read is marked cancelled.
        if(status != PlaylistStatus.SAVING)
            if(playlistLoader != null)
                if(playlistLoader.isInProgress() || playlistLoader.isPending())
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        
        if(playlistExpander != null)
            if(playlistExpander.isInProgress() || playlistExpander.isPending())
                playlistExpander.cancel();
        
        super.onDestroy();
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the read was cancelled
     * or failed. In the cancelled or failed cases this method sets no status, so the status stays
     * LOADING as the caller left it. Example: maxAgeMillis 86400000, now 1000000000, timestamp
     * 999000000 gives an age of 1000000, which is within the limit, so the result is FRESH.
     */
    final private Playlist loadPlaylist(final String filename,
                                        final long maxAgeMillis)
    {
        Playlist p = null;
        
        playlistLoader = new Playlist.PlaylistFile();
        
        if(playlistLoader != null)
        {
            PlaylistStatus failedStatus;
            
            try
            {
                // The time is captured before the read, so the time spent reading does not count
                // toward the file's age.
                final long millisecsNow = System.currentTimeMillis();
                
                playlistLoader.read(this, filename);
                
                if(!playlistLoader.isCancelled())
                    if(!playlistLoader.isFailed())
                    {
                        // A timestamp later than now gives a negative age, which counts as STALE
                        // unless maxAgeMillis is non-positive.
                        final long fileAge =
                            millisecsNow - playlistLoader.timestamp;
                        
                        // a non-positive maximum age accepts a file of any age
                        if((maxAgeMillis <= 0) ||
                           ((fileAge >= 0) && (fileAge <= maxAgeMillis)))
                        {
                            // An IOException thrown here is caught below as ERROR_LOADING, even
                            // though the timestamp check passed.
                            p = playlistLoader.readPlaylist(this);
                            
                            // The status is set to FRESH before AudioService is notified, so a
                            // status query from that callback already sees FRESH.
                            setStatus(PlaylistStatus.FRESH);
                            
                            AudioService.onPlaylistLoaded(p);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    }
                
                return(p);
            }
            catch(final FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one for a missing file to be reported as NOT_FOUND rather than
                // ERROR_LOADING.
                failedStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(final IOException e)
            {
                e.printStackTrace();
                
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            setStatus(failedStatus);
        }
        
        return(p);
    }

    /**
     * The playlist must be non-null because its id is read. It is published to the static field
     * before sending, so receivers that call getCurrentPlaylist see it.
     */
    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        currentPlaylist = playlist;
        
        broadcastIntent.putExtra(EXTRA_FILENAME,
                                 filename);
        
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, and also the
     * case where the status was left at LOADING.
     */
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        currentPlaylist = playlist;
        
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME,
                                 filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_ERROR);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS,
                                 status.name());
        
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME,
                                     filename);
        
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                     playlistId);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is updated before the preference, so onDestroy sees the new status even while the
     * commit is still writing.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        saveStatusPreference(STATUS_PREFERENCE,
                             status);
    }

    private void saveStatusPreference(final String name,
                                      final PlaylistStatus status)
    {
        SharedPreferences preferences =
            getSharedPreferences(PREFERENCES,
                                 MODE_PRIVATE);
        
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if(editor != null)
            {
                editor.putString(name, status.name());
                
                // commit writes synchronously, which blocks only the worker thread; the new status
                // is stored before the next step of the handler runs.
                editor.commit();
            }
        }
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING with an error broadcast.
        if( (playlist != null) && (filename != null) && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // The writer replaces any earlier reader in playlistLoader, so a cancel arriving
            // during the write targets this writer.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.write(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastPlaylistSaved(filename);
                    
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    
                    // fall through
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING briefly.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default of 24*60*60*1000 = 86400000 ms applies only when the extra
                // is absent. createLoadIntent always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                              24 * 60 * 60 * 1000);  // 1 day
                Playlist p = null;
                
                if((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    
                    return;
                }
                else
                {
                    p = loadPlaylist(filename,
                                     maxAgeMillis);
                    
                    // The cancel flag wins even when p is non-null. loadPlaylist may already have
                    // passed p to AudioService, but no loaded broadcast is sent and the static
                    // playlist is not replaced.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                    }
                    else if( ((playlistLoader != null) &&
                              playlistLoader.isCancelled()) ||
                             ((playlistExpander != null) &&
                              playlistExpander.isCancelled()))
                    {
                        // Covers a cancel that marked the loader or expander directly, through
                        // onStartCommand or onDestroy.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                    }
                    else if(p != null)
                    {
                        broadcastPlaylistLoaded(filename, p);
                    }
                    else
                    {
                        // Reached for stale, missing or unreadable files, and for a failed or
                        // cancelled read that did not trip the checks above.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                Playlist p = null;
                // The static playlist is read once, so a later setCurrentPlaylist does not change
                // the source of this expansion.
                Playlist cp = currentPlaylist;
                
                setStatus(PlaylistStatus.EXPANDING);
                
                if(cp != null)
                {
                    final String originalCurrentPlaylistId = cp.id;
                    // A missing resource id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray below would throw Resources.NotFoundException. Senders
                    // must supply all four ids.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check because !"".equals(null) is true.
                    // With the flag set, savePlaylist is then called with null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                                                        intent.
                                                        getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false));
                    
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, cp.id);
                        
                        return;
                    }
                    else if(cp != null)
                    {
                        Resources r = getResources();
                        
                        if(r != null)
                        {
                            Playlist.PlaylistExpander expander =
                                new Playlist.PlaylistExpander(cp.id, cp.name);
                            
                            // The expander is published before expanding, so a cancel arriving
                            // during expand can reach it.
                            playlistExpander = expander;
                            
                            if(expander != null)
                            {
                                // The arrays are fetched in one order but passed to expand as
                                // files, titles, descriptions, trackTypes. Keep the argument order
                                // when editing.
                                String titles[] = r.getStringArray(titlesResId);
                                String files[] = r.getStringArray(filesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);
                                
                                // The expanded playlist takes its options, extras, attributes and
                                // metadata from the current playlist.
                                expander.options = cp.options;
                                expander.extras = cp.extras;
                                expander.attributes = cp.attributes;
                                expander.metadata = cp.metadata;
                                
                                p = expander.expand(files,
                                                       titles,
                                                       descriptions,
                                                       trackTypes).
                                    build();
                            }
                        }
                    }
                    
                    // Checked after build, so a cancel that arrives during expand is reported
                    // even though p may be non-null.
                    if( (playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        // Reports the cancel and discards a playlist that expand may still have
                        // returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, cp.id);
                    }
                    else if(p != null)
                    {
                        // The order is status, then AudioService, then the broadcast (which
                        // replaces the static playlist), then the optional save. The save writes p
                        // itself, not the static field.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(p);
                        
                        broadcastPlaylistExpanded(p);
                        
                        if(saveAfterExpanding)
                            savePlaylist(p,
                                         filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        // Uses the id captured before expanding, because p is null here.
                        broadcastError(null, originalCurrentPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself. It writes the static playlist, so a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist,
                             intent.
                             getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
     * or expand is still running rather than waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        if(intent != null)
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flag is set first so the worker's checks after loading or expanding see it,
                // even if the loader or expander has not been created yet.
                cancelled = true;
                
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                
                if(playlistExpander != null)
                    playlistExpander.cancel();
                
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // expander or read again.
                stopSelf();
            }
        
        // Cancel intents are still passed on and queued. onHandleIntent takes no action for them.
        return(super.onStartCommand(intent,
                                    flags,
                                    startId));
    }
}
