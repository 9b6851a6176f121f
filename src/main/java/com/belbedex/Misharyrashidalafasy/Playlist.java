/*
 * Models an ordered track list and the cursor that playback moves through it, plus two helpers
 * that produce such lists. moveNext and previous walk a play order that is either row order or the
 * shuffledItems permutation, so currentIndex always names a row in items, never a shuffle
 * position. PlaylistExpander collects track rows first, then build() turns them into items,
 * fetching and parsing RSS feeds inline; a volatile state lets cancel() from another thread stop
 * it. PlaylistStore round-trips a list through JSON in private storage: load() must succeed before
 * readPlaylist(), and save() writes only the list given to its constructor.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;
import android.text.TextUtils;
import android.util.AtomicFile;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its play order, repeat rule and current index. Built by PlaylistExpander
 * from a screen's four track string-arrays, or read back from its file by PlaylistStore.
 * AudioService holds the same object a screen gives it, so the index and playerState it sets are
 * seen by the screens.
 */
public class Playlist {

    /**
     * Read by moveNext: OFF ends playback after the last track on an automatic step, ONE_TRACK
     * stays on the current one, and ALL_TRACKS wraps to the start.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes moveNext and previous follow shuffledItems instead of row order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the track finished. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Namespace URI of the iTunes podcast tags; parseFeed matches summary, duration and author
     * only in this namespace.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /** The expander's dataPath, e.g. "Podcast38647/podcast_playlist_1". */
    public String id;
    /** Asset folder of ASSET items: the asset is folder + "/" + item.uri. */
    public String folder;
    public String title;
    public String author;
    public String category;
    public String description;
    public String language;
    public String imageUrl;
    public String link;
    public String imageArtFilename;
    public String imageArtBaseUri;
    public String imageSquareFilename;
    public String imageSquareBaseUri;
    /**
     * Copied from the expander's detailActivityClass.
     */
    public String activityClassName;
    /** The text of id before the first '/', e.g. "Podcast38647". */
    public String activityName;
    /**
     * Written by AudioService, not by any method here; it starts as Stopped and PlaylistStore does
     * not save it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Tracks in row order. */
    public List<AudioItem> items = new ArrayList<>();
    /** SHUFFLE play order as positions into items; empty until shuffle(). */
    public List<Integer> shuffledItems = new ArrayList<>();
    /**
     * -1 means no current track, otherwise a row in items; build() and readPlaylist() set it to 0
     * for a non-empty list.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so code outside the package gets lists from build() or readPlaylist().
     */
    Playlist() {
    }

    /** There is nothing to initialise; the sync code calls this before comparing lists. */
    public static void checkInitialized() {
    }

    /** True when the arrays hold a "feed" entry, which only a playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Walks only up to the shorter array, so a type without a matching file is ignored, and a
        // blank file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("feed".equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item, or null for an invalid index (-1 included). */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Stores -1 or a valid index; other values are ignored. */
    public void setCurrentIndex(int index) {
        // With three items, 5 or -2 leave the index unchanged, while -1 clears it.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    /**
     * Null when nothing is current.
     */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so no row counts as current when nothing is selected.
        return index != -1 && index == getCurrentIndex();
    }

    public int indexOf(AudioItem item) {
        // Compares with AudioItem.isSameAs and returns the first match; a null item yields -1
        // without looping.
        for (int i = 0; item != null && i < size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        // Exact string match on uri, and the first hit wins; a null uri yields -1.
        for (int i = 0; uri != null && i < size(); i++) {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Same logical list: the same id. */
    public boolean isSame(Playlist other) {
        // A null id never matches, not even against the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same current index and the same item uris in order. */
    public boolean isEqualTo(Object other) {
        // This is not an override of equals(Object), so collections still compare Playlists by
        // identity.
        if (other == this)
            return true;
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) other;
        if (!isSame(playlist) || playlist.getCurrentIndex() != getCurrentIndex()
                || playlist.size() != size())
            return false;
        // Metadata, modes and item types are not compared; only the id, the current index and the
        // uris in order.
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getUri(i), playlist.getUri(i)))
                return false;
        }
        return true;
    }

    public void shuffle() {
        // Builds a fresh random permutation of row positions, e.g. [2, 0, 1] for three items;
        // currentIndex is left as it is.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffledItems = order;
    }

    /** 0..size()-1, or shuffledItems in SHUFFLE (made anew when it does not fit the list). */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A list that gained or lost items since the last shuffle gets a new order, so no
            // position points past items.
            if (shuffledItems.size() != size())
                shuffle();
            return shuffledItems;
        }
        // The sequential order is rebuilt on every call as a fresh list, unlike shuffledItems,
        // which is returned as held.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Steps to the next track of the play order. Past the end it wraps for MANUAL or ALL_TRACKS;
     * an AUTOMATIC step with repeat OFF sets -1, which ends playback. An AUTOMATIC step with
     * ONE_TRACK stays on the track.
     */
    public void moveNext(AdvanceMode mode) {
        // An empty list leaves currentIndex untouched.
        if (size() == 0)
            return;
        List<Integer> order = playOrder();
        // With no current track the first entry of the order is chosen, whatever the mode.
        if (currentIndex == -1) {
            currentIndex = order.get(0);
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        } else {
            // Example: order [2, 0, 1] with currentIndex 1 gives position 3, past the end, so the
            // index becomes 2 on a MANUAL step or with ALL_TRACKS, and -1 on an AUTOMATIC step
            // with OFF.
            int position = order.indexOf(currentIndex) + 1;
            if (position < order.size())
                currentIndex = order.get(position);
            else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
                currentIndex = order.get(0);
            else
                currentIndex = -1;
        }
    }

    /** Steps to the previous track of the play order, wrapping from the first to the last. */
    public void previous() {
        if (size() == 0)
            return;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        // Repeat mode plays no part here. With no current track this picks the first entry, as
        // moveNext does; otherwise, e.g. order [2, 0, 1] with currentIndex 2 sits at position 0
        // and wraps to 1, the last entry.
        if (currentIndex == -1)
            currentIndex = order.get(0);
        else
            currentIndex = order.get((position > 0) ? position - 1 : order.size() - 1);
    }

    /**
     * Example: "Audio584579/playlist_0" gives "Audio584579"; an id with no slash is returned
     * whole, and null stays null.
     */
    private static String activityNameOf(String id) {
        if (id == null)
            return null;
        int slash = id.indexOf('/');
        return (slash < 0) ? id : id.substring(0, slash);
    }

    /**
     * Builds a Playlist from the four parallel track arrays. A "feed" entry is replaced by the
     * items of its RSS 2.0 feed, fetched over HTTP in build(); the managers call build() on their
     * worker thread and may cancel() it from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until build() starts, RUNNING during it, DONE after it, and CANCELLED once
         * cancel() runs.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** List id and asset folder, e.g. "Audio584579/playlist_0"; required before build(). */
        public String dataPath;
        public String detailActivityClass;
        /** Stored only. */
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String category;
        public String description;
        public String language;
        public String imageUrl;
        public String link;
        public String imageArtFilename;
        public String imageArtBaseUri;
        public String imageSquareFilename;
        public String imageSquareBaseUri;

        /** One entry per track: file, title, description, type. */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Both are volatile because cancel() runs on another thread: state tells build() to stop,
         * and connection lets cancel() reach the request in flight; connection is null between
         * requests.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        /**
         * Sets the list id and title; every other field keeps its default.
         */
        public PlaylistExpander(String id, String title) {
            this.dataPath = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            // The four arrays are read as parallel rows keyed on the files array; addTracks covers
            // the case where the other arrays are shorter.
            return addTracks(context.getResources().getStringArray(filesArrayRes),
                    context.getResources().getStringArray(titlesArrayRes),
                    context.getResources().getStringArray(descriptionsArrayRes),
                    context.getResources().getStringArray(typesArrayRes));
        }

        /** Appends one entry per files[i]; a missing title, description or type counts as null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Rows accumulate across calls, so 3 files and then 2 more give 5 entries; titles
            // beyond files.length are ignored.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], entryAt(titles, i), entryAt(descriptions, i),
                        entryAt(types, i) });
            }
            return this;
        }

        private static String entryAt(String[] array, int index) {
            return (index < array.length) ? array[index] : null;
        }

        /** The playlist, or null when cancelled or when a feed could not be fetched or read. */
        public Playlist build() {
            // A cancel() before build() starts makes it return null at once, without touching the
            // network.
            if (state == State.CANCELLED)
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = dataPath;
            playlist.folder = dataPath;
            playlist.activityName = activityNameOf(dataPath);
            playlist.activityClassName = detailActivityClass;
            playlist.title = title;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.language = language;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.imageArtFilename = imageArtFilename;
            playlist.imageArtBaseUri = imageArtBaseUri;
            playlist.imageSquareFilename = imageSquareFilename;
            playlist.imageSquareBaseUri = imageSquareBaseUri;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            for (String[] entry : entries) {
                // Rows are processed in order, so a feed's items land at the feed row's position
                // among the plain tracks.
                String file = entry[0].trim();
                // A null type becomes an empty word, so typeOf guesses from the file; lower-casing
                // with Locale.US makes "Feed" match.
                String type = (entry[3] != null) ? entry[3].trim().toLowerCase(Locale.US) : "";
                if (type.equals("feed")) {
                    try {
                        List<AudioItem> feedItems = readFeed(file);
                        // readFeed returns null only when cancelled; one failed feed discards the
                        // whole list, including tracks already added.
                        if (feedItems == null)
                            return null;
                        playlist.items.addAll(feedItems);
                    } catch (IOException | XmlPullParserException e) {
                        // A network or parse failure ends the build as DONE with no list, unless
                        // cancel() has already marked it CANCELLED.
                        if (state != State.CANCELLED)
                            state = State.DONE;
                        return null;
                    } catch (RuntimeException e) {
                        // HttpURLConnection may throw this when cancel() disconnects it mid-request.
                        if (state != State.CANCELLED)
                            throw e;
                        return null;
                    }
                } else {
                    AudioItem item = new AudioItem();
                    item.uri = file;
                    item.title = entry[1];
                    item.description = entry[2];
                    item.type = typeOf(type, file);
                    playlist.items.add(item);
                }
            }
            // Catches a cancel() that came after the last feed finished, or while only plain
            // tracks were being read.
            if (state == State.CANCELLED)
                return null;
            // The current track starts at row 0 even in SHUFFLE mode, not at the first shuffled
            // position.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            state = State.DONE;
            return playlist;
        }

        private static AudioItem.Type typeOf(String word, String file) {
            // An explicit type word wins; an unknown word such as "mp3" falls through to the guess
            // below.
            switch (word) {
                case "asset": return AudioItem.Type.ASSET;
                case "file": return AudioItem.Type.FILE;
                case "remote": return AudioItem.Type.REMOTE;
                case "stream": return AudioItem.Type.STREAM;
                case "video": return AudioItem.Type.VIDEO;
            }
            if (file.startsWith("http://") || file.startsWith("https://"))
                return AudioItem.Type.REMOTE;
            return file.startsWith("/") ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
        }

        /** Fetches and parses one feed; null when cancelled. Follows up to 5 redirects. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            // A malformed url throws MalformedURLException, an IOException, which build() treats
            // as a failed feed.
            URL target = new URL(url);
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection open = (HttpURLConnection) target.openConnection();
                // connection is published before the cancel check, while cancel() sets state
                // before it reads connection, so either this check sees CANCELLED or cancel() sees
                // this connection and disconnects it.
                connection = open;
                try {
                    if (state == State.CANCELLED)
                        return null;
                    // 15 s to connect and 30 s per read bound how long a stalled server can hold
                    // the worker thread.
                    open.setConnectTimeout(15000);
                    open.setReadTimeout(30000);
                    // Redirects are followed by hand so they can be counted and can cross from
                    // http to https, which HttpURLConnection does not do on its own.
                    open.setInstanceFollowRedirects(false);
                    int status = open.getResponseCode();
                    String location = open.getHeaderField("Location");
                    // Example: on the sixth 3xx in a row redirects is 5, so it is not followed and
                    // the status check below throws; a 3xx with no Location also falls through and
                    // throws.
                    if (status >= 300 && status < 400 && location != null && redirects < 5) {
                        // A relative Location resolves against the current url.
                        target = new URL(target, location);
                        continue;
                    }
                    if (status < 200 || status >= 300)
                        throw new IOException("HTTP " + status + " from " + target);
                    // parseFeed reads the whole body here, before the finally block disconnects.
                    return parseFeed(open.getInputStream());
                } finally {
                    // The finally block also runs on each redirect's continue, so every hop's
                    // connection is closed and connection is null while no request is open.
                    connection = null;
                    open.disconnect();
                }
            }
        }

        /** The RSS items that have an enclosure url, in feed order; null when cancelled. */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing makes un-prefixed RSS tags report no namespace and itunes: tags
            // report the iTunes URI, which the branches below test.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            List<AudioItem> feedItems = new ArrayList<>();
            String channelTitle = null;
            AudioItem item = null;
            String summary = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked on every parser event, so a cancel() stops even a long feed within one
                // event.
                if (state == State.CANCELLED)
                    return null;
                String name = parser.getName();
                boolean plain = "".equals(parser.getNamespace());
                boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG) {
                    // summary is reset per item, so one item's itunes:summary never fills another
                    // item's description.
                    if (plain && name.equals("item")) {
                        item = new AudioItem();
                        summary = null;
                    } else if (item == null) {
                        // rss/channel/title is at depth 3; channel/image/title is deeper.
                        if (plain && name.equals("title") && parser.getDepth() == 3)
                            channelTitle = parser.nextText();
                    } else if (plain && name.equals("title")) {
                        // nextText consumes the element's text and its end tag, so the loop
                        // resumes after the element.
                        item.title = parser.nextText();
                    } else if (plain && name.equals("description")) {
                        item.description = parser.nextText();
                    } else if (itunes && name.equals("summary")) {
                        summary = parser.nextText();
                    } else if (plain && name.equals("pubDate")) {
                        item.date = parser.nextText();
                    } else if (plain && name.equals("enclosure")) {
                        // The enclosure's url becomes the item uri; a video/ MIME type marks it
                        // VIDEO, and anything else, including no type, marks it REMOTE.
                        item.uri = parser.getAttributeValue(null, "url");
                        String mimeType = parser.getAttributeValue(null, "type");
                        item.type = (mimeType != null && mimeType.startsWith("video/"))
                                ? AudioItem.Type.VIDEO : AudioItem.Type.REMOTE;
                    } else if (itunes && name.equals("duration")) {
                        // Example: "1:02:03" gives 3723 seconds.
                        item.duration = parseDuration(parser.nextText());
                    } else if (itunes && name.equals("author")) {
                        item.artist = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && plain && name.equals("item")) {
                    // itunes:summary is used only when the item had no plain description.
                    if (item.description == null)
                        item.description = summary;
                    // Items with no enclosure url, or an empty one, are dropped.
                    if (item.uri != null && item.uri.length() > 0)
                        feedItems.add(item);
                    item = null;
                }
            }
            // The channel title is applied after parsing, so every kept item gets it even when the
            // title comes after the items in the feed.
            for (AudioItem feedItem : feedItems)
                feedItem.album = channelTitle;
            return feedItems;
        }

        /** "H:MM:SS", "MM:SS" or "S" in seconds; 0 when bad. */
        private static int parseDuration(String text) {
            // Each part multiplies the running total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723,
            // "45" gives 45, and "1:xx" gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Stops a running build(), which then returns null. disconnect() can wait for a read in
         * progress, so it runs off the caller's (main) thread.
         */
        public void cancel() {
            // Set first, so build() stops at its next check even when no request is open.
            state = State.CANCELLED;
            final HttpURLConnection open = connection;
            if (open != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        open.disconnect();
                    }
                }).start();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes one playlist file in app-private storage, as UTF-8 JSON with the time it
     * was saved. All calls block; the managers run them on their worker thread.
     */
    public static class PlaylistStore {

        /**
         * load() and save() move from IDLE to LOADING or SAVING, then to DONE or FAILED; nothing
         * here sets CANCELLED, which a caller writes to the public state field to stop load().
         */
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** "savedAt" of the file, valid after a successful load or save. */
        public long lastModifiedTimeMillisecs;
        /**
         * The list that save() writes; null for a store made only to load.
         */
        private Playlist playlist;
        /**
         * The whole parsed file from the last load() that found savedAt; readPlaylist() builds
         * from it.
         */
        private JSONObject loadedJson;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException. Text that is not a
         * playlist file sets FAILED without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            // A store that is already cancelled does not touch the file.
            if (state == LoadState.CANCELLED)
                return;
            state = LoadState.LOADING;
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The whole file is read into memory before decoding, so a multi-byte UTF-8
                    // character split across two buffer reads still decodes correctly.
                    for (int count; (count = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, count);
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A missing file or a read error marks FAILED and still propagates to the caller.
                state = LoadState.FAILED;
                throw e;
            }
            try {
                JSONObject parsed = new JSONObject(text);
                // A file without savedAt fails here, before loadedJson is replaced.
                long savedAt = parsed.getLong("savedAt");
                loadedJson = parsed;
                // A cancel during the read keeps CANCELLED: the parsed file is kept, but the
                // timestamp is not updated.
                if (state != LoadState.CANCELLED) {
                    lastModifiedTimeMillisecs = savedAt;
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /** The playlist of the loaded file; IOException when it is missing or malformed. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs a prior load() that got past savedAt; the loaded file can be read more than
            // once, and each call builds a new Playlist.
            if (loadedJson == null)
                throw new IOException("No playlist file loaded");
            try {
                JSONObject json = loadedJson.getJSONObject("playlist");
                Playlist loaded = new Playlist();
                // optString with a null fallback turns keys that toJson left out for null values
                // back into null.
                loaded.id = json.optString("id", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // A file without activityName gets it derived from id, as build() does.
                loaded.activityName = json.optString("activityName", activityNameOf(loaded.id));
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.description = json.optString("description", null);
                loaded.language = json.optString("language", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.imageArtFilename = json.optString("imageArtFilename", null);
                loaded.imageArtBaseUri = json.optString("imageArtBaseUri", null);
                loaded.imageSquareFilename = json.optString("imageSquareFilename", null);
                loaded.imageSquareBaseUri = json.optString("imageSquareBaseUri", null);
                // Unlike the strings these are required: a missing key throws JSONException and an
                // unknown name throws IllegalArgumentException from valueOf, and both are reported
                // as a malformed file.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = object.optString("uri", null);
                    // type is required too, while duration defaults to 0.
                    item.type = AudioItem.Type.valueOf(object.getString("type"));
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.date = object.optString("date", null);
                    item.duration = object.optInt("duration", 0);
                    loaded.items.add(item);
                }
                // Example: a saved index of 7 with 3 items, or of -1 with items, becomes 0; with
                // no items it becomes -1.
                int index = json.optInt("currentIndex", -1);
                loaded.currentIndex = loaded.isValidIndex(index) ? index : (loaded.size() > 0 ? 0 : -1);
                // The shuffle order is not saved, so a SHUFFLE list gets a new random order on
                // every read.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE)
                    loaded.shuffle();
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // The timestamp is taken before writing and becomes lastModifiedTimeMillisecs only
            // when the write succeeds.
            long savedAt = System.currentTimeMillis();
            // AtomicFile writes the new content aside and replaces the old file in finishWrite, so
            // a failed write leaves the previous file readable.
            AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = null;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves the file
                // untouched.
                byte[] bytes = new JSONObject().put("savedAt", savedAt)
                        .put("playlist", toJson(playlist)).toString().getBytes("UTF-8");
                out = atomicFile.startWrite();
                out.write(bytes);
                atomicFile.finishWrite(out);
            } catch (IOException | JSONException e) {
                // failWrite is needed only once startWrite has opened a stream; it discards the
                // partial file.
                if (out != null)
                    atomicFile.failWrite(out);
                state = LoadState.FAILED;
                // A JSONException is wrapped, so callers only have to handle IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            lastModifiedTimeMillisecs = savedAt;
            state = LoadState.DONE;
        }

        /** Null strings are left out (JSONObject.put drops a null value). */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // playerState and shuffledItems are not written, so neither survives a save and load.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("folder", playlist.folder)
                    .put("activityClassName", playlist.activityClassName)
                    .put("activityName", playlist.activityName)
                    .put("title", playlist.title)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("description", playlist.description)
                    .put("language", playlist.language)
                    .put("imageUrl", playlist.imageUrl)
                    .put("link", playlist.link)
                    .put("imageArtFilename", playlist.imageArtFilename)
                    .put("imageArtBaseUri", playlist.imageArtBaseUri)
                    .put("imageSquareFilename", playlist.imageSquareFilename)
                    .put("imageSquareBaseUri", playlist.imageSquareBaseUri)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.getCurrentIndex());
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Every item needs a type, because type.name() is called on it here and
                // readPlaylist requires the key.
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("type", item.type.name())
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("date", item.date)
                        .put("duration", item.duration));
            }
            return json.put("items", array);
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
