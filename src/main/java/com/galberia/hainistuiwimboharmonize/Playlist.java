/*
 * Holds a playlist and two cancellable jobs that produce one. PlaylistFile saves a playlist as
 * JSON in app-private storage and reads it back. PlaylistExpander makes a new playlist from
 * existing tracks plus tracks built from resource string arrays. Both extend Task, whose volatile
 * state can be set to CANCELLED from any thread, and their loops check it between steps. Once a
 * task is cancelled, no later advance changes the state, so DONE or FAILED never hides a cancel.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A playlist: its id and name, its tracks, and the descriptive fields the PlaylistManagers carry
 * from one playlist to the next.
 */
public class Playlist {
    public String id;
    public String name;
    public String creator;
    public String info;
    public String comment;
    public String image;
    public String options;
    public String extras;
    public String attributes;
    public String metadata;
    public String artwork;
    public String description;
    public ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A piece of work that can be cancelled from another thread while it runs.
     */
    abstract static class Task {
        enum State { PENDING, IN_PROGRESS, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel() from another thread is seen by the loop checks without locking.
         */
        volatile State state = State.PENDING;

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isInProgress() {
            return state == State.IN_PROGRESS;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Moves on to a new state unless the work was cancelled meanwhile.
         */
        boolean advance(State next) {
            // Cancellation is sticky: after cancel(), every advance returns false and the state
            // stays CANCELLED.
            if (state == State.CANCELLED)
                return false;
            state = next;
            return true;
        }
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file; timestamp is when it was
     * written.
     */
    static class PlaylistFile extends Task {
        long timestamp;
        /**
         * Null until a successful read when built with the no-argument constructor; set by the
         * other constructor for write.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when the file is absent, IOException when it can't be read.
         */
        void read(Context context, String filename) throws IOException {
            // A job that is already cancelled returns without opening the file, and readPlaylist
            // keeps returning what it held before.
            if (!advance(State.IN_PROGRESS))
                return;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer))
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // The whole file is collected first and decoded as UTF-8, matching write.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Scalar fields use optString with a null fallback, so missing keys read as null.
                // tracks and timestamp are required, and a missing one raises JSONException,
                // reported as IOException with state FAILED.
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
                p.creator = json.optString("creator", null);
                p.info = json.optString("info", null);
                p.comment = json.optString("comment", null);
                p.image = json.optString("image", null);
                p.options = json.optString("options", null);
                p.extras = json.optString("extras", null);
                p.attributes = json.optString("attributes", null);
                p.metadata = json.optString("metadata", null);
                p.artwork = json.optString("artwork", null);
                p.description = json.optString("description", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    p.tracks.add(new AudioItem(t.optString("path", null), t.optString("title", null),
                            t.optString("description", null), t.optString("trackType", null)));
                }
                // timestamp is the time recorded by the write that made the file, not the time of
                // this read.
                timestamp = json.getLong("timestamp");
                playlist = p;
                advance(State.DONE);
            } catch (JSONException e) {
                advance(State.FAILED);
                // JSONException is wrapped so callers handle one exception type; the cause is
                // kept.
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                advance(State.FAILED);
                throw e;
            }
        }

        /**
         * Returns the held playlist without touching the file; call it after read has finished.
         */
        Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Serializes every field, plus each track's path, title, description and trackType, to
         * JSON stamped with the current time.
         */
        void write(Context context, String filename) throws IOException {
            advance(State.IN_PROGRESS);
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // org.json's put drops a key whose value is null, so null fields are left out and
                // read back as null.
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("comment", playlist.comment);
                json.put("image", playlist.image);
                json.put("options", playlist.options);
                json.put("extras", playlist.extras);
                json.put("attributes", playlist.attributes);
                json.put("metadata", playlist.metadata);
                json.put("artwork", playlist.artwork);
                json.put("description", playlist.description);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                advance(State.DONE);
            } catch (JSONException e) {
                advance(State.FAILED);
                throw new IOException("Unwritable playlist " + filename, e);
            } catch (IOException e) {
                advance(State.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a new playlist with the given id and name from the tracks it starts with and one
     * track per entry of four parallel arrays.
     */
    static class PlaylistExpander extends Task {
        private final String id;
        private final String name;
        String creator;
        String info;
        String comment;
        String image;
        String options;
        String extras;
        String attributes;
        String metadata;
        String artwork;
        String description;
        ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Tracks made by expand; build appends them after tracks, so existing tracks come first.
         */
        private final ArrayList<AudioItem> added = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns this so calls can chain into build; repeated calls keep appending.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!advance(State.IN_PROGRESS))
                return this;
            // files sets the track count: with 3 files and 2 titles, the third track gets an empty
            // title. A null titles, descriptions or trackTypes array gives empty strings
            // throughout.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                added.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return (array != null && i < array.length) ? array[i] : "";
        }

        Playlist build() {
            // id and name come from the constructor; the descriptive fields are copied as they
            // were set on this expander.
            Playlist p = new Playlist(id, name);
            p.creator = creator;
            p.info = info;
            p.comment = comment;
            p.image = image;
            p.options = options;
            p.extras = extras;
            p.attributes = attributes;
            p.metadata = metadata;
            p.artwork = artwork;
            p.description = description;
            // A null tracks list is allowed and simply adds nothing.
            if (tracks != null)
                p.tracks.addAll(tracks);
            p.tracks.addAll(added);
            // The playlist is returned even when the job was cancelled; advance then leaves the
            // state CANCELLED.
            advance(State.DONE);
            return p;
        }
    }
}
