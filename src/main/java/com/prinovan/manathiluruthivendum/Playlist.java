/*
 * Holds a playlist's text fields and tracks and moves them to and from one-line JSON by
 * reflection. Every non-static String field declared in Playlist is copied, written and read
 * without being named. PlaylistFile loads or saves one playlist in the app's private files, with a
 * save timestamp and a state other threads can read. PlaylistExpander collects tracks from
 * parallel string arrays and builds a plain Playlist from them.
 */
package com.prinovan.manathiluruthivendum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// A player's playlist: its id, name and title, its metadata and its tracks
public class Playlist {
    String id;
    String name;
    String title;

    // Metadata
    String description;
    String artwork;
    String author;
    String settings;
    String category;
    String album;
    String artist;
    String primaryInfo;
    String extraInfo;
    String secondaryInfo;
    String options;
    String genre;
    String language;
    String subtitle;

    /**
     * Final list: copyFrom and the expander append to it, and nothing here clears it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    // Every String field above: id, name, title and the metadata
    private static List<Field> textFields() {
        // Reads getDeclaredFields of Playlist itself, so subclass fields never count. The JVM does
        // not guarantee their order, so nothing may rely on it.
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private void copyFrom(Playlist other) {
        try {
            for (Field field : textFields()) {
                // Copies each text field as a reference.
                field.set(this, field.get(other));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Appends and shares the AudioItem objects, whose fields are final; tracks already here
        // stay first.
        tracks.addAll(other.tracks);
    }

    private JSONObject toJson() throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : textFields()) {
            // A null field is not written, since JSONObject.put with a null value removes the key.
            json.put(field.getName(), field.get(this));
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : tracks) {
            array.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("path", item.path).put("type", item.type));
        }
        return json.put("tracks", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException, IllegalAccessException {
        Playlist playlist = new Playlist();
        for (Field field : textFields()) {
            // Missing keys become null, matching how toJson leaves out null fields, so nulls
            // survive a round trip.
            field.set(playlist, json.has(field.getName()) ? json.getString(field.getName()) : null);
        }
        // tracks and each track's four keys are required; a missing one throws JSONException.
        JSONArray array = json.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            playlist.tracks.add(new AudioItem(item.getString("title"), item.getString("description"),
                    item.getString("path"), item.getString("type")));
        }
        return playlist;
    }

    // Loads a playlist from a file of the app's files folder, or saves one there
    static class PlaylistFile {
        enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so a thread polling state sees the loading thread's writes. Nothing in
         * PlaylistFile sets CANCELLED; load and getPlaylist only check for it.
         */
        volatile LoaderState state = LoaderState.PENDING;
        // When the file was saved
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8))) {
                // Only the first line counts. An empty file reads as "null", which fails as a
                // JSONException and so as FAILED.
                JSONObject json = new JSONObject(String.valueOf(reader.readLine()));
                Playlist read = fromJson(json);
                // timestamp is required, and it is stored even when the load turns out cancelled.
                timestamp = json.getLong("timestamp");
                // A cancel during the read keeps state CANCELLED and the earlier playlist.
                if (!isCancelled()) {
                    playlist = read;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                // Parse errors surface as IOException with the cause kept, after state is set to
                // FAILED.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            // Also null before a load completes when built with no playlist.
            return isCancelled() ? null : playlist;
        }

        void save(Context context, String filename) throws IOException {
            // A CANCELLED state does not stop a save; it is overwritten here.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Needs a playlist, from the constructor or a finished load. The timestamp written
                // is the save time; the timestamp field is left as it was.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    // Builds a playlist of the same id, name and metadata with the tracks of four string arrays
    static class PlaylistExpander extends Playlist {
        /**
         * Kept apart from PlaylistFile's state but uses its enum; nothing here sets FAILED.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // One track a file, with the other arrays' entries at the same index ("" past their end)
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays CANCELLED, though its tracks are still added.
            if (!isCancelled()) {
                state = PlaylistFile.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                // Example: 3 files and 2 titles give a third track titled "". Entries past the
                // files' length are ignored, and all four arrays must be non-null.
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Copies from this Playlist subclass, so textFields applies. Each build returns a new
            // Playlist that later addTracks calls do not change.
            playlist.copyFrom(this);
            state = PlaylistFile.LoaderState.DONE;
            return playlist;
        }

        void cancel() {
            // build returns null from then on, and isPending and isRunning both turn false.
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }
    }
}
