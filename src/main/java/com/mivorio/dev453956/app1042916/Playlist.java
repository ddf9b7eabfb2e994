/*
 * Keeps a module's episodes as AudioItems in order, with a cursor, repeat and shuffle modes and a
 * playback state. advance, previous and setCurrentIndex move the cursor. PlaylistExpander builds a
 * playlist from string arrays on the caller's thread, fetching each feed entry over HTTP and
 * reading it with an XmlPullParser. PlaylistLoader writes a playlist to a private app file as JSON
 * and reads it back. Two playlists count as the same by id alone (isSamePlaylist) or by id plus
 * identical tracks (isSameAs), which is how a screen and a service decide whether they hold one
 * playlist. Both helpers keep volatile state so another thread can cancel their work.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a podcast module with a cursor on the current one. A module's playlist is built
 * from its four string arrays (files, titles, descriptions, track types); an entry whose track type
 * is "feed" is an RSS feed whose items become the episodes (see PlaylistExpander).
 */
public class Playlist
{
    /**
     * Compared with equals against each entry's track type. Any other value, null included, is
     * stored unchanged as the item's type, so an entry typed "Feed" becomes an ordinary track.
     */
    static final String TRACK_TYPE_FEED = "feed";

    /**
     * Saved by name() in the JSON and read back with valueOf, so a renamed constant no longer
     * loads from an existing file.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Saved and loaded by name() like RepeatMode, with SEQUENTIAL as the value when the key is
     * absent.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: feed entries are left out when building and expanded only by the playlist manager. */
    public enum ExpandMode
    {
        /**
         * Only MANUAL exists. An expander whose expandMode is left null fetches feeds inside
         * build().
         */
        MANUAL
    }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceMode
    {
        MANUAL, AUTOMATIC
    }

    /**
     * One generator shared by every playlist and used only by advance() when shuffling.
     */
    private static final Random random = new Random();

    /** The playlist's key, e.g. "Podcast39117/podcast_playlist_1042916_453956_39117". */
    public String id;
    /**
     * These channel fields start from the expander's values. readFeed may replace them with
     * non-empty channel values, and a null one is left out of the saved JSON and read back as
     * null.
     */
    public String name;
    public String author;
    public String imageUrl;
    public String description;
    public String category;
    /** The asset sub-folder of asset items: the module name, the part of the id before '/'. */
    public String audioFolder;
    /** The episode screen that owns this playlist, and a part of its class name. */
    public String className;
    /**
     * build() sets this to the module name, like audioFolder. fromJson reads it back as "" rather
     * than null when it is absent.
     */
    public String classNameHint;
    /**
     * These defaults hold for a new playlist. build and fromJson overwrite them only with a given
     * or stored mode.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written to the JSON, so a loaded playlist always starts as Stopped until a service state
     * is copied into it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Items are only ever appended, by build, readFeed and fromJson, so an index that is valid
     * once stays valid.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Always either -1 or a valid index: setCurrentIndex rejects other values, and advance and
     * previous only produce -1 or an index inside the list.
     */
    private int currentIndex = -1;

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index)
    {
        // A negative index and one at or past size() both give null, so callers need only a null
        // check.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        // Null both for a missing item and for an item whose uri is null.
        return (item != null) ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** Moves the cursor to a valid index; returns false and leaves it for any other. */
    public boolean setCurrentIndex(int index)
    {
        if (!isValidIndex(index))
            return false;
        currentIndex = index;
        return true;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 is never current, even while currentIndex is -1, because isValidIndex fails first.
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * Moves the cursor to the next track. When a track ends, repeat ONE_TRACK keeps it; otherwise
     * shuffle picks another track at random, or the cursor moves on and past the last track wraps
     * to the first (repeat ALL_TRACKS or a MANUAL advance) or ends at -1.
     */
    public void advance(AdvanceMode mode)
    {
        int size = items.size();
        boolean manual = (mode == AdvanceMode.MANUAL);
        // Only an automatic advance honours ONE_TRACK. A manual next always moves on, and with no
        // current track there is nothing to repeat.
        if (!manual && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return;
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (size > 1))
        {
            // Picks among the size - 1 other tracks. For size 5 and current 2, nextInt(4) gives 0
            // to 3, and values from 2 up shift by one, giving 0, 1, 3 or 4 and never the current
            // track. Shuffle never ends playback, whatever the repeat mode.
            int next = random.nextInt(size - 1);
            currentIndex = ((currentIndex >= 0) && (next >= currentIndex)) ? next + 1 : next;
            return;
        }
        int next = currentIndex + 1;
        // Past the end, for 3 tracks at index 2: a manual advance or ALL_TRACKS gives 0, and an
        // automatic advance with repeat OFF or ONE_TRACK gives -1. An empty list always yields -1.
        if (next >= size)
            next = ((size > 0) && (manual || (repeatMode == RepeatMode.ALL_TRACKS))) ? 0 : -1;
        currentIndex = next;
    }

    /** Moves the cursor to the previous track; before the first it wraps only with repeat ALL_TRACKS. */
    public void previous()
    {
        // An empty list leaves the cursor where it is, which can only be -1.
        if (items.isEmpty())
            return;
        int previous = currentIndex - 1;
        // Shuffle plays no part here. With 4 tracks at index 0, ALL_TRACKS gives 3 and any other
        // mode stays at 0. From -1 the result is the same as from 0.
        if (previous < 0)
            previous = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        currentIndex = previous;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // The first match wins, and tracks are compared with isSameTrack rather than by
            // reference.
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        // A null uri matches nothing, and an item with a null uri never equals a non-null one.
        for (int i = 0; (uri != null) && (i < items.size()); i++)
        {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same playlist (the same id), whichever object holds it. */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two playlists without an id never match, not even one with itself. isSameAs covers the
        // identity case.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same object, or the same playlist with the same tracks in the same order. */
    public boolean isSameAs(Playlist other)
    {
        if (other == this)
            return true;
        // The same id with a different length is already a different list, so the track loop is
        // skipped.
        if (!isSamePlaylist(other) || (other.size() != size()))
            return false;
        for (int i = 0; i < size(); i++)
        {
            // Order matters: the same tracks in another order do not count as the same.
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** True when the module's arrays hold a feed entry, which the playlist manager must expand. */
    public static boolean canExpand(Context context, int trackTypesArrayRes, int trackFilesArrayRes)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        // Stops at the shorter array, so a type past the end of the files array is never looked
        // at.
        for (int i = 0; (i < types.length) && (i < files.length); i++)
        {
            // A feed entry with an empty file name does not make the playlist expandable.
            if (TRACK_TYPE_FEED.equals(types[i]) && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }

    private static String at(String[] array, int index)
    {
        // Missing arrays and short arrays both give null, so titles, descriptions and types may be
        // shorter than files. The index is never negative here.
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    /**
     * Builds a playlist from a module's track arrays. Feed entries are fetched over HTTP and their
     * items become remote episodes; build() runs on the caller's thread, and cancel() may be called
     * from another one while it runs.
     */
    public static class PlaylistExpander
    {
        /**
         * Goes PENDING, then RUNNING, then DONE on each build(). DONE is set even when a feed
         * fails or the build is cancelled.
         */
        private enum ExpandState
        {
            PENDING, RUNNING, DONE
        }

        /**
         * Public settings that build() reads. Set them before calling it, as the activities do
         * field by field.
         */
        public String key;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String itemClassName;
        public String author;
        public String imageUrl;
        public String description;
        public String category;

        /**
         * Set only by the (id, name) constructor. The Context constructor leaves both name and key
         * null.
         */
        private String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile so that cancel() from another thread is seen by the loops in build() and
         * readFeed().
         */
        private volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;

        /**
         * The context is neither used nor kept, so key must be assigned directly afterwards.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.key = id;
            this.name = name;
        }

        /**
         * Reads the four arrays at call time and hands them to addTracks.
         */
        public PlaylistExpander withResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int trackTypesArrayRes)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(trackTypesArrayRes));
        }

        /**
         * Keeps the array references as given. files decides how many entries build() walks, and
         * the other arrays may be shorter or null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending()
        {
            return state == ExpandState.PENDING;
        }

        public boolean isRunning()
        {
            return state == ExpandState.RUNNING;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Stops the build at the next entry or feed element. */
        public void cancel()
        {
            cancelled = true;
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build()
        {
            // Only build() moves the state. A second call on the same expander builds again from
            // the same fields.
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.category = category;
            playlist.className = itemClassName;
            // For key "Podcast39118/podcast_playlist_1042916_453956_39118", the split with limit 2
            // gives "Podcast39118". A key with no '/' is used whole, and a null key gives "".
            String module = (key != null) ? key.split("/", 2)[0] : "";
            playlist.classNameHint = module;
            playlist.audioFolder = module;
            // Null modes leave the playlist's defaults, OFF and SEQUENTIAL.
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            try
            {
                // With no files, as when an activity builds only to get an empty playlist with its
                // key and modes, the loop does nothing and no network is touched. Cancellation is
                // checked before every entry.
                for (int i = 0; (files != null) && (i < files.length) && !cancelled; i++)
                {
                    String type = at(trackTypes, i);
                    // Each non-feed entry becomes one item from the values at the same index of
                    // the four arrays. Under MANUAL a feed entry produces no item at all;
                    // otherwise readFeed appends the feed's episodes at that point in the order.
                    if (!TRACK_TYPE_FEED.equals(type))
                        playlist.items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    else if (expandMode != ExpandMode.MANUAL)
                        readFeed(files[i], playlist);
                }
            } catch (IOException | XmlPullParserException e)
            {
                // A failing feed throws away the whole playlist, including resource items already
                // added, and the caller gets null.
                e.printStackTrace();
                playlist = null;
            } finally
            {
                // Runtime exceptions are not caught above, yet the state still ends as DONE
                // because this runs in finally.
                state = ExpandState.DONE;
            }
            // A cancel that arrives after the last entry still yields null, so callers never get a
            // playlist from a cancelled expander.
            return cancelled ? null : playlist;
        }

        /**
         * Adds the feed's items that have an enclosure as remote episodes, and takes the channel's
         * title, author, image, description and category where the feed has them.
         */
        private void readFeed(String address, Playlist playlist) throws IOException, XmlPullParserException
        {
            // Opens one connection per feed entry, using the entry's file string as the address.
            HttpURLConnection feed = (HttpURLConnection) new URL(address).openConnection();
            try
            {
                // Only 200 is accepted. Any other status fails the whole build through the
                // IOException.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(address + ": HTTP " + feed.getResponseCode());
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as "itunes:duration" come back from
                // getName() exactly as written, which the string tests below rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the stream, such as its
                // XML declaration.
                parser.setInput(feed.getInputStream(), null);
                // nextTag() skips leading whitespace. A root element other than <rss> ends the
                // build with an IOException.
                if ((parser.nextTag() != XmlPullParser.START_TAG) || !"rss".equals(parser.getName()))
                    throw new IOException(address + " is not an RSS feed");
                // item is non-null only between <item> and </item>. inImage is true only inside
                // the channel's <image>.
                AudioItem item = null;
                boolean inImage = false;
                // A cancel stops the scan between events. Items read so far stay in the playlist,
                // but build() then returns null.
                for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next())
                {
                    // getName() is null for text events, which the START_TAG test below skips.
                    String tag = parser.getName();
                    // The branch order matters. End tags are handled first. At a start tag,
                    // enclosure and the channel-level itunes:image come before the general item
                    // branch, so every other tag inside an item goes to readItemField and an
                    // item's <title> never renames the playlist. Tags inside <image>, such as its
                    // <title>, never reach the channel fields. Both <image><url> and channel
                    // itunes:image write imageUrl, and the later non-empty one wins.
                    if (event == XmlPullParser.END_TAG)
                    {
                        if ("item".equals(tag))
                        {
                            // An item without an enclosure url is dropped: an <item> holding only
                            // a title and description adds nothing.
                            if (item.uri != null)
                                playlist.items.add(item);
                            item = null;
                        } else if ("image".equals(tag))
                            inImage = false;
                    } else if (event != XmlPullParser.START_TAG)
                        continue;
                    else if ("item".equals(tag))
                        item = new AudioItem(null, null, null, AudioItem.TYPE_REMOTE);
                    else if ("image".equals(tag))
                        inImage = true;
                    else if ("enclosure".equals(tag) && (item != null))
                        item.uri = parser.getAttributeValue(null, "url");
                    else if ("itunes:image".equals(tag) && (item == null))
                        playlist.imageUrl = or(parser.getAttributeValue(null, "href"), playlist.imageUrl);
                    else if (item != null)
                        readItemField(parser, tag, item);
                    else if (inImage && "url".equals(tag))
                        playlist.imageUrl = or(parser.nextText(), playlist.imageUrl);
                    else if (!inImage)
                        readChannelField(parser, tag, playlist);
                }
            } finally
            {
                // Runs on success, on error and on cancellation alike.
                feed.disconnect();
            }
        }

        /**
         * Item tags not listed here are left unread, so the main loop walks past their text and
         * any children.
         */
        private static void readItemField(XmlPullParser parser, String tag, AudioItem item)
                throws IOException, XmlPullParserException
        {
            // nextText() returns the element's text and leaves the parser on its end tag, so the
            // loop never sees </title> and the like. An element that holds child elements makes
            // nextText() throw, which fails the whole build.
            if ("title".equals(tag))
                item.title = parser.nextText().trim();
            else if ("description".equals(tag))
                item.description = parser.nextText().trim();
            else if ("pubDate".equals(tag))
                item.pubDate = parser.nextText().trim();
            else if ("itunes:duration".equals(tag))
                item.duration = parseDuration(parser.nextText());
        }

        private static void readChannelField(XmlPullParser parser, String tag, Playlist playlist)
                throws IOException, XmlPullParserException
        {
            // An empty channel value keeps what the expander or an earlier tag set.
            if ("title".equals(tag))
                playlist.name = or(parser.nextText(), playlist.name);
            else if ("itunes:author".equals(tag))
                playlist.author = or(parser.nextText(), playlist.author);
            else if ("description".equals(tag))
                playlist.description = or(parser.nextText(), playlist.description);
            else if ("category".equals(tag))
                playlist.category = or(parser.nextText(), playlist.category);
        }

        private static String or(String value, String fallback)
        {
            // " Talk " gives "Talk". Null or "" gives the fallback, which may itself be null.
            return TextUtils.isEmpty(value) ? fallback : value.trim();
        }

        /** "1:02:03", "62:03" or "3723" in seconds; 0 when it is none of these. */
        static int parseDuration(String text)
        {
            // Each ':' part multiplies the total so far by 60, so "1:02:03" goes 1, then 62, then
            // 3723, and "62:03" also gives 3723. An empty or non-numeric part, as in "" or "1:xx",
            // returns 0.
            int seconds = 0;
            try
            {
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part);
            } catch (NumberFormatException e)
            {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back, with the time it was saved.
     * A manager may set state to CANCELLED from another thread while a load runs.
     */
    public static class PlaylistLoader
    {
        /**
         * Goes PENDING, then RUNNING, then DONE or FAILED. CANCELLED, once set from outside, is
         * never overwritten by this class.
         */
        public enum LoadState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile because a manager writes it from another thread to cancel while load() or
         * save() runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the one load() produced. The default constructor leaves it
         * null.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        /**
         * Refuses only after a cancel. From any other state, DONE and FAILED included, it starts
         * again, so one loader can be used more than once.
         */
        private boolean begin()
        {
            if (state == LoadState.CANCELLED)
                return false;
            state = LoadState.RUNNING;
            return true;
        }

        /**
         * A cancel that arrives while the work runs stays as the final state.
         */
        private void end(LoadState endState)
        {
            if (state != LoadState.CANCELLED)
                state = endState;
        }

        /** Throws FileNotFoundException when there is no such file; a file that is not a playlist fails. */
        public void load(Context context, String filename) throws IOException
        {
            if (!begin())
                return;
            // The whole file is read into memory before any parsing.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                // read() returns -1 at the end of the stream, which ends the loop.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                    text.write(buffer, 0, n);
            } catch (IOException e)
            {
                // Covers both opening and reading. A missing file arrives here as
                // FileNotFoundException, so the state becomes FAILED and the caller still gets the
                // exception.
                end(LoadState.FAILED);
                throw e;
            }
            // A cancel during the read leaves the state CANCELLED and the held playlist unchanged.
            if (isCancelled())
                return;
            try
            {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // A file without "timestamp" fails like any malformed JSON.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end(LoadState.DONE);
            } catch (JSONException e)
            {
                // Unlike a read error, a bad file is not thrown to the caller. It shows only
                // through hasFailed(), and the previously held playlist stays.
                e.printStackTrace();
                end(LoadState.FAILED);
            }
        }

        /**
         * Returns whatever load() or the constructor left: null for a new default loader or after
         * a failed first load. The context is not used.
         */
        public Playlist createPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            if (!begin())
                return;
            // MODE_PRIVATE replaces any earlier file with that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // The stored timestamp is the save time, which load() later reports back.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                end(LoadState.DONE);
            } catch (IOException | JSONException e)
            {
                end(LoadState.FAILED);
                // A JSONException is wrapped, so callers deal with IOException only.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                // org.json's put() removes a key whose value is null, so a null title or uri is
                // simply absent from the file and text() reads it back as null.
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("description", item.description)
                        .put("pubDate", item.pubDate).put("uri", item.uri).put("type", item.type)
                        .put("duration", item.duration));
            }
            // The cursor is saved with the modes, but playbackState is not.
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("name", playlist.name).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                    .put("category", playlist.category).put("audioFolder", playlist.audioFolder)
                    .put("className", playlist.className).put("classNameHint", playlist.classNameHint)
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.description = text(json, "description");
            playlist.category = text(json, "category");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.className = text(json, "className");
            // Unlike the other strings, an absent classNameHint becomes "".
            playlist.classNameHint = json.optString("classNameHint", "");
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // "items" is required, so a file without it fails the load.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "title"), text(entry, "description"),
                        text(entry, "uri"), text(entry, "type"));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.pubDate = text(entry, "pubDate");
                // A missing duration becomes 0.
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            // An index outside the loaded items, or -1, leaves the cursor at -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String text(JSONObject json, String name)
        {
            // isNull() is true both for a missing key and for a JSON null, so both give null.
            // Other values, numbers included, come back in their string form.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
