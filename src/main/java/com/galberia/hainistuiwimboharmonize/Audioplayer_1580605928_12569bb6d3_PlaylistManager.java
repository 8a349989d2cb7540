/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is stored in private shared preferences, and each outcome goes out as a local
 * broadcast. A successful load or expansion puts its playlist in a static field, and later EXPAND
 * and SAVE requests work from that field. Expansion rebuilds the playlist from four string-array
 * resources and can save it afterwards. Static helpers let other components build a load intent
 * and query the stored status. A CANCEL intent is caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580605928_12569bb6d3_PlaylistManager extends IntentService {
   /**
    * Shared across service instances, so a playlist loaded by one run is still there for a later
    * EXPAND or SAVE after the service has been destroyed.
    */
   private static Playlist loadedPlaylist;
   /**
    * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
    * main thread while onHandleIntent writes it on the worker thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Set by a CANCEL intent and never reset in this instance, so any later LOAD or EXPAND handled
    * by the same instance reports a cancelled status.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Holds the most recent file reader or writer, so the main thread can mark it cancelled while
    * the worker is still using it.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;

   public Audioplayer_1580605928_12569bb6d3_PlaylistManager() {
      super("Audioplayer_1580605928_12569bb6d3_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Sends a max age of 0, which loadPlaylist treats as accepting a file of any age; the one-day
    * default in onHandleIntent applies only when this extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent loadIntent = new Intent("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.action.LOAD", null, context, Audioplayer_1580605928_12569bb6d3_PlaylistManager.class);
      loadIntent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME", filename);
      loadIntent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   /**
    * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancelled or
    * failed read leaves the status at LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist result = null;
      // Stored in the field before reading starts, so a cancel arriving mid-read can reach this
      // loader.
      this.loader = new Playlist.PlaylistFile();
      if(this.loader != null) {
         try {
            // Taken before the file is read, so the time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               return result;
            }

            // Example: a file stamped 1,000 ms with now at 90,000 ms gives age 89,000 and passes a
            // one-day limit (86,400,000). A timestamp in the future gives a negative age and is
            // reported STALE unless maxAge is 0 or less.
            long age = now - this.loader.timestamp;
            // a non-positive max age accepts the file whatever its age
            if(maxAge <= 0L || age >= 0L && age <= maxAge) {
               result = this.loader.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // The audio service gets the playlist here, before onHandleIntent stores it and
               // broadcasts PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(result);
            } else {
               this.setStatus(PlaylistStatus.STALE);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         // Throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
         // This reads the same preference file and key that putStatus writes.
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Every action and broadcast name in this class starts with this string; the extra keys use a
    * different prefix.
    */
   public static String getActionPrefix() {
      return "com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.";
   }

   /**
    * Replaces the shared playlist without touching the stored status.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or an empty filename skips straight to ERROR_SAVING plus an error broadcast.
    * The success path returns early, so the tail runs only on bad input or an IOException.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         // SAVING is set before the writer is created, so onDestroy leaves the write alone.
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistFile(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Every change updates the field and persists it, so other components calling readStatus see
    * the worker's progress.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void putStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if(edit != null) {
            edit.putString(key, status.name());
            // commit writes synchronously, so the stored status is current before the next step or
            // broadcast.
            edit.commit();
         }
      }

   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current status tells receivers which stage failed, for example ERROR_SAVING or
      // CANCELLED_EXPANDING.
      intent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * These checks read the persisted status, so a status left from an interrupted run is still
    * reported until the next setStatus.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created in onCreate so it exists before any intent reaches onHandleIntent.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A writer is spared while saving, so destroying the service never marks an in-progress save
      // as cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isInProgress() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isInProgress() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         // Every branch sets an in-progress status first, so readStatus reflects the work before
         // any file or resource access.
         if("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME");
            // Intents built by createLoadIntent always carry 0 here.
            long maxAge = intent.getLongExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Checked after the load, so a cancel that arrived mid-read overrides whatever status
            // loadPlaylist set. A cancelled expander left from an earlier EXPAND also counts.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            if(playlist != null) {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before the broadcast, so receivers calling getLoadedPlaylist see the new
               // playlist.
               loadedPlaylist = playlist;
               loadedIntent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME", filename);
               loadedIntent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
            } else {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
               // after a failed read.
               notLoadedIntent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
         } else if("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = loadedPlaylist;
            if(current == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            // Captured up front so error broadcasts can still name the playlist when expansion
            // produces nothing.
            String playlistId = current.id;
            // Each id defaults to 0. getStringArray throws Resources.NotFoundException for an id
            // that matches no resource, so callers must supply all four.
            int filesResId = intent.getIntExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
               saveAfterExpanding = true;
            }

            Playlist expanded = null;
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, current.id);
               return;
            } else if(current != null) {
               Resources resources = this.getResources();
               if(resources != null) {
                  // Stored in the field before expand runs, so a CANCEL or onDestroy can stop it
                  // mid-way.
                  this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                     // The expander's constructor takes only id and name, so the remaining
                     // metadata is copied over here.
                     this.expander.creator = current.creator;
                     this.expander.info = current.info;
                     this.expander.comment = current.comment;
                     this.expander.image = current.image;
                     expanded = this.expander.expand(files, titles, descriptions, trackTypeStrings).build();
                  }
               }
            }

            // The cancel test comes first, so a cancelled expansion is never published even when
            // it returned a playlist.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
            } else if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expanded);
               Intent expandIntent = new Intent();
               expandIntent.setAction("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The expanded playlist replaces the loaded one, so a later SAVE writes the
               // expanded version.
               loadedPlaylist = expanded;
               expandIntent.putExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
               this.broadcastManager.sendBroadcast(expandIntent);

               if(saveAfterExpanding) {
                  // Saving runs within this same intent, so the status moves from EXPANDED to
                  // SAVING, then to SAVED or ERROR_SAVING.
                  this.savePlaylist(expanded, filename);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         } else if("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.action.SAVE".equals(action)) {
            // If no playlist has been loaded, savePlaylist turns this into ERROR_SAVING with an
            // error broadcast.
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.PlaylistManager.extra.FILENAME");
            this.savePlaylist(loadedPlaylist, filename);
         } else if("com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand()
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while a long LOAD or EXPAND is still running. Otherwise it would wait behind that work in
      // the queue.
      if(intent != null && "com.galberia.hainistuiwimboharmonize.Audioplayer_1580605928_12569bb6d3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping the service triggers onDestroy, which checks again for a loader or expander
         // still in progress.
         this.stopSelf();
      }

      // The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
