/*
 * Tests Playlist on its own. They cover how the current index moves under each repeat and shuffle
 * mode, how playlists and items are matched by key and by content, and when resource arrays make a
 * playlist expandable.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev453956.app1042916.Playlist.AdvanceMode;
import com.mivorio.dev453956.app1042916.Playlist.RepeatMode;
import com.mivorio.dev453956.app1042916.Playlist.ShuffleMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three remote tracks under key P/key, with titles but null descriptions.
     */
    static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("P/key", "Three").addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"},
                new String[] {"A", "B", "C"}, null, new String[] {"remote", "remote", "remote"}).build();
    }

    @Test
    public void cursorMovesWithinTheListAndRepeatDecidesTheEnds() {
        Playlist playlist = threeTracks();
        // A new playlist has no current item. It rejects index 3 as one past the end and returns
        // null for index -1 instead of throwing.
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.setCurrentIndex(3));
        assertNull(playlist.getItem(-1));

        playlist.setCurrentIndex(2);
        // With repeat OFF, an automatic advance past the last track leaves no current track (-1),
        // while a manual advance wraps to 0. previous at 0 stays at 0.
        playlist.advance(AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and an automatic advance from
        // 2 goes to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on automatic advance; a manual advance still moves from 0 to 1.
        playlist.advance(AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.OFF;
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // With shuffle on, each automatic advance lands on a valid index different from the last
        // one, even with repeat OFF, over 20 steps.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(AdvanceMode.AUTOMATIC);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void lookupsTellTheSamePlaylistFromTheSameContent() {
        Playlist playlist = threeTracks();
        Playlist copy = threeTracks();
        // Items are matched by content: an item taken from an equal copy is found at index 1.
        assertEquals(1, playlist.indexOf(copy.getItem(1)));
        assertEquals(2, playlist.indexOfUri("c.mp3"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isSamePlaylist(null));

        Playlist shorter = new Playlist.PlaylistExpander("P/key", "Two").addTracks(new String[] {"a.mp3"},
                null, null, new String[] {"remote"}).build();
        // isSamePlaylist compares keys, so a one-track playlist under P/key matches. isSameAs also
        // needs equal tracks.
        assertTrue(playlist.isSamePlaylist(shorter));
        assertFalse(playlist.isSameAs(shorter));
        // The class name hint is the part of the key before the slash: P/key gives P.
        assertEquals("P", shorter.classNameHint);
    }

    @Test
    public void onlyFeedEntriesMakeAPlaylistExpandable() {
        // Passing the titles array in place of the types array gives false, so the check is driven
        // by the entries of the types array.
        assertTrue(Playlist.canExpand(RuntimeEnvironment.getApplication(),
                R.array.Podcast39117_track_types, R.array.Podcast39117_track_files));
        assertFalse(Playlist.canExpand(RuntimeEnvironment.getApplication(),
                R.array.Podcast39117_track_titles, R.array.Podcast39117_track_files));
    }
}
