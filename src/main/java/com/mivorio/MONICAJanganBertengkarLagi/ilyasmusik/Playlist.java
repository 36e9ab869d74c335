/*
 * Models a playlist as a list of AudioItem tracks, an index for the current one, and a separate
 * order array used when shuffling. advance and previous walk that order under the repeat mode.
 * PlaylistBuilder gathers tracks from resource arrays, replacing each feed entry with the episodes
 * parsed from its RSS. Its build copies them into a new Playlist under the Playlist.class lock.
 * PlaylistLoader turns a Playlist into a JSON file and back, and createPlaylist works only after
 * readFromFile has filled its JSON.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a repeat mode and a play order. The screens and
 * AudioService may hold the same object; the managers build, load and save it on their worker
 * threads.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    // AUTOMATIC lists are rebuilt from the app's own arrays; MANUAL ones are kept as they are.
    public enum UpdateMode { MANUAL, AUTOMATIC }

    // MANUAL is a press of next; TRACK_END is the player reaching the end of a track.
    public enum AdvanceReason { MANUAL, TRACK_END }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    // Asset tracks live under this folder of the app's assets.
    public String assetFolder;
    public String className;
    /**
     * New lists start as AUTOMATIC, OFF and SEQUENTIAL. PlaylistBuilder starts with the same
     * defaults, and build copies its values over these.
     */
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /**
     * Kept with the list so that holders can see the player's state. Nothing in this class changes
     * it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the list it is given. build and createPlaylist each pass a list made
     * just for the new Playlist.
     */
    private final List<AudioItem> items;
    // The shuffled order: order[k] is the index of the k-th track to play.
    private int[] order;
    /**
     * This is -1 when no track is current; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // The order starts as 0, 1, 2, ... with one slot per track, and nothing in the class
        // resizes it.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Builders write the lists under this lock, so a thread that passes through here sees a list
     * that another thread built completely.
     */
    public static synchronized void sync() {
    }

    /**
     * True when the track types name a feed, which only expanding can turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Only positions present in both arrays count, so a types entry with no matching file is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With three tracks, setCurrentIndex(5) and setCurrentIndex(-3) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs and returns the first matching index, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.equal on the url and returns the first hit, or -1.
            if (AudioItem.equal(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list: the same id and the same tracks in the same places.
     */
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks come first: the id and the size must match before tracks are compared
        // one by one.
        if (other == null || !AudioItem.equal(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list, standing on the same track in the same order.
     */
    public boolean isEqualTo(Playlist other) {
        // Beyond isSameAs, this also compares the current index, the play order and the order
        // array. The repeat mode and player state are not compared.
        return isSameAs(other) && currentIndex == other.currentIndex && playOrder == other.playOrder
                && hasSameOrder(other);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the shuffle arrays even in SEQUENTIAL mode, where stepping does not use them.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new order; the current track, if any, goes first so that it is not played again.
     */
    public void shuffle() {
        // Example: with 4 tracks and current 2, the others 0,1,3 are shuffled, say to 3,0,1. The
        // order then becomes 2,3,0,1.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // If no track is current, every index took part in the shuffle and none is put in
            // front.
            shuffled.add(0, currentIndex);
        }
        // setCurrentIndex keeps currentIndex at -1 or a valid index. shuffled therefore holds one
        // entry per track and fills order exactly.
        for (int k = 0; k < order.length; k++) {
            order[k] = shuffled.get(k);
        }
    }

    // The place of a track in the play order.
    private int positionOf(int index) {
        // In SEQUENTIAL order a track's place is its own index, and the order array is not
        // consulted.
        if (playOrder == PlayOrder.SEQUENTIAL) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // The inverse of positionOf: it turns a place in the play order into a track index.
        return playOrder == PlayOrder.SEQUENTIAL ? position : order[position];
    }

    /**
     * Moves to the next track by the play order. At a track's end ONE_TRACK stays on it; after the
     * last track ALL_TRACKS starts again from the first, and the other modes stop there. Returns
     * false when there is no next track; the current track is then left as it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track applies only at a track's end, so a manual next still moves on. With
        // no current track, the code falls through and starts at the first track in play order.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // No current track gives -1, so the next place is 0, the first track in play order.
        int position = currentIndex == -1 ? -1 : positionOf(currentIndex);
        // Example: with 3 sequential tracks and current 2, position + 1 is 3. Only ALL_TRACKS then
        // moves on, to track 0.
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one by the play order; before the first, ALL_TRACKS
     * goes on to the last. Returns false when there is none.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // No current track gives the size, so previous starts from the last place in play order.
        int position = currentIndex == -1 ? items.size() : positionOf(currentIndex);
        // At place 0 there is nothing before, so only ALL_TRACKS wraps to the last place. In
        // shuffle that place is order[size - 1], not the last index.
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's resource arrays, or, in the managers, expands one: each
     * feed among the tracks is fetched and its episodes take its place.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String className;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;

        /**
         * build hands the Playlist a copy, so later additions do not reach a list already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by a running addTracks or
         * parseFeed loop, which check it on each step.
         */
        private volatile boolean cancelled;
        /**
         * These flags can be read from other threads while addTracks or build runs. Each is
         * cleared in a finally even if the work throws.
         */
        private volatile boolean expanding;
        private volatile boolean building;
        /**
         * Set by a failed feed fetch; it stops addTracks and makes build return null. Nothing
         * shown here clears it again.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry of the four arrays; a feed entry adds the feed's episodes.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                // Stops early on cancel or once a feed has failed. The files array sets how many
                // entries are read, before feeds are expanded.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    // A titles or descriptions array shorter than files gives "" for the missing
                    // entries. A short types array passes null to fromWord.
                    AudioItem.Type type = AudioItem.Type.fromWord(i < types.length ? types[i] : null);
                    String trackTitle = i < titles.length ? titles[i] : "";
                    String trackDescription = i < descriptions.length ? descriptions[i] : "";
                    if (type == AudioItem.Type.FEED) {
                        // A feed entry's own title and description are not used. The feed supplies
                        // its episodes and, where still unset, the list's details.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(trackTitle, trackDescription, files[i], type));
                    }
                }
            } finally {
                expanding = false;
            }
            return this;
        }

        // Fetches an RSS feed and adds each episode's enclosure as a downloadable track.
        private void addFeed(String feedUrl) {
            try {
                // The fetch happens on the calling thread, so addTracks must not run on the main
                // thread when the arrays hold feeds.
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try {
                    connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A non-200 answer marks the whole build failed rather than skipping just
                        // this feed.
                        failed = true;
                        return;
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the document.
                    parser.setInput(connection.getInputStream(), null);
                    parseFeed(parser);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Network and XML errors also fail the whole build. Episodes added before the
                // error stay in items, but build returns null.
                failed = true;
            }
        }

        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String episodeTitle = null;
            String episodeDescription = null;
            String enclosure = null;
            boolean inItem = false;
            boolean inImage = false;
            // Walks the events until the document ends or a cancel is seen, so a cancel stops
            // parsing mid-feed.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                // getName is null for text events, so each comparison puts the literal first.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Each item starts with no title, description or enclosure, so values from
                        // the previous item cannot carry over.
                        episodeTitle = episodeDescription = enclosure = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && inItem) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        // nextText moves on to the closing tag, so the title's END_TAG never
                        // reaches this loop.
                        String text = parser.nextText();
                        if (inItem) {
                            episodeTitle = text;
                        } else if (!inImage && title == null) {
                            title = text;
                        }
                    } else if ("description".equals(name)) {
                        String text = parser.nextText();
                        if (inItem) {
                            episodeDescription = text;
                        } else if (description == null) {
                            description = text;
                        }
                    } else if ("url".equals(name) && inImage && imageUrl == null) {
                        imageUrl = parser.nextText();
                    } else if ("link".equals(name) && !inItem && !inImage && link == null) {
                        link = parser.nextText();
                    } else if (name != null && name.endsWith("author") && !inItem && author == null) {
                        author = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure URL is dropped. The episode title and
                        // description may still be null.
                        if (enclosure != null) {
                            // Episodes become URL tracks in feed order.
                            items.add(new AudioItem(episodeTitle, episodeDescription, enclosure, AudioItem.Type.URL));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        /**
         * The playlist, or null when a feed could not be fetched or the build was cancelled.
         */
        public Playlist build() {
            // Cleared in the finally on every return path, including the early null.
            building = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                // Written under the Playlist.class lock that sync() also takes, so a thread
                // calling sync() after build sees every field set here.
                synchronized (Playlist.class) {
                    Playlist playlist = new Playlist(new ArrayList<>(items));
                    playlist.id = id;
                    playlist.title = title;
                    playlist.description = description;
                    playlist.imageUrl = imageUrl;
                    playlist.author = author;
                    playlist.link = link;
                    // The asset folder is always the builder's id.
                    playlist.assetFolder = id;
                    playlist.className = className;
                    playlist.updateMode = updateMode;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    if (playOrder == PlayOrder.SHUFFLE) {
                        // The new list's currentIndex is still -1 here, so every track takes part
                        // in the draw.
                        playlist.shuffle();
                    }
                    return playlist;
                }
            } finally {
                building = false;
            }
        }

        public void cancel() {
            // This only sets a flag: running loops stop at their next check, and any later build
            // returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * Writes a playlist with its save time to a JSON file in the app's files folder and reads it
     * back.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED and a running readFromFile sees it
         * between reads.
         */
        public volatile LoadState state = LoadState.IDLE;
        // When the file that was read had been saved, in milliseconds.
        public long timestamp;
        /**
         * Set only by the constructor that takes a playlist; writeToFile needs it.
         */
        private Playlist playlist;
        /**
         * Filled by readFromFile and read by createPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void readFromFile(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            // openFileInput reads from the app's private files folder, and the stream is closed on
            // every exit.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check follows each 8 KiB read.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoadState.CANCELLED) {
                    // On cancel, json is not replaced, the state stays CANCELLED and no exception
                    // is thrown.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedAt throws JSONException, which is reported as an IOException
                // with state ERROR.
                timestamp = json.getLong("savedAt");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                // An IOException after a cancel keeps the CANCELLED state, though the exception is
                // still thrown.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.ERROR;
                }
                throw e;
            }
        }

        /**
         * The playlist that readFromFile read, or null if it read none.
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // Required keys use get and optional ones use opt. A missing items, type, mode,
                // order or currentIndex entry therefore fails the whole load.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // caught below like a JSON error.
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("url", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.author = json.optString("author", null);
                result.link = json.optString("link", null);
                result.assetFolder = json.optString("assetFolder", null);
                result.className = json.optString("className", null);
                result.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                JSONArray order = json.getJSONArray("order");
                // Copies only as many entries as both arrays hold, so a shorter saved order leaves
                // the rest of the starting order in place.
                for (int k = 0; k < order.length() && k < result.order.length; k++) {
                    result.order[k] = order.getInt(k);
                }
                // Goes through setCurrentIndex, so a saved index outside the loaded tracks becomes
                // -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // Errors here set ERROR and return null instead of throwing.
                state = LoadState.ERROR;
                return null;
            }
        }

        public void writeToFile(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // readFromFile later puts this savedAt value in timestamp.
                out.put("savedAt", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("author", playlist.author);
                out.put("link", playlist.link);
                out.put("assetFolder", playlist.assetFolder);
                out.put("className", playlist.className);
                out.put("updateMode", playlist.updateMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playOrder", playlist.playOrder.name());
                // Read straight from the field, so a list with no current track saves -1.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // Saved in every play order, so hasSameOrder sees the same array after a reload.
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null value leaves its key out of the JSON object, which createPlaylist's
                    // optString(..., null) reads back as null.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name with the new contents.
                try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
