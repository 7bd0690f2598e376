/*
 * Tests CurPlaylist, which holds VideoBean items, an optional parent bean and a cursor, and the
 * PlaylistManager singleton that holds the current playlist. Items are told apart by rid alone.
 * list(parent, index, ids) builds a playlist whose parent is null when parent is negative. The
 * manager and its static play mode outlive a single test, so tearDown puts the mode back to CIRCLE
 * and drops the playlist.
 */
package com.melnodex.video.player.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.player.playlist.PlaylistManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CurPlaylistTest {
    @After
    public void tearDown() {
        PlaylistManager.mPlayMode = PlayMode.CIRCLE;
        ReflectionHelpers.setField(PlaylistManager.getInstance(), "playlist", null);
    }

    private static DuoList<VideoBean> beans(int... ids) {
        DuoList<VideoBean> list = new DuoList<>();
        for (int id : ids) {
            list.add(bean(id));
        }
        return list;
    }

    private static VideoBean bean(int id) {
        VideoBean b = new VideoBean();
        b.rid = id;
        return b;
    }

    private static CurPlaylist list(int parent, int index, int... ids) {
        return new CurPlaylist(parent < 0 ? null : bean(parent), beans(ids), index);
    }

    @Test
    public void nextWrapsInOrderAndCircleStaysInSingleAndPrevStopsAtTheFirst() {
        for (PlayMode mode : new PlayMode[] {PlayMode.ORDER, PlayMode.CIRCLE}) {
            // Starting on the last of three items, both ORDER and CIRCLE wrap from rid 3 to 1 and
            // then move on to 2.
            CurPlaylist p = list(0, 2, 1, 2, 3);
            p.setPlayMode(mode);
            assertEquals(1, p.getNext().rid);
            assertEquals(2, p.getNext().rid);
        }
        CurPlaylist p = list(0, 1, 1, 2, 3);
        // SINGLE repeats the current item on getNext, while getPrev still steps back and returns
        // null at the first item without moving below index 0.
        p.setPlayMode(PlayMode.SINGLE);
        assertEquals(2, p.getNext().rid);
        assertEquals(2, p.getNext().rid);
        assertEquals(1, p.getPrev().rid);
        assertNull(p.getPrev());
        assertEquals(0, p.getCurIndex());
        // A playlist built empty and then appended to has nothing to repeat in SINGLE mode, so
        // getNext returns null.
        p = list(0, 0);
        p.appendList(beans(1, 2));
        p.setPlayMode(PlayMode.SINGLE);
        assertNull(p.getNext());
    }

    @Test
    public void deleteMovesTheCursorBackOnlyForItemsAtOrBeforeIt() {
        // delete takes a rid. Trace from [1,2,3,4] at rid 3: removing 4, after the cursor, keeps
        // rid 3; removing 1, before it, shifts the index to 1 with rid 3 still current; removing
        // the current 3 steps back to rid 2; rid 9 is absent and changes nothing.
        CurPlaylist p = list(0, 2, 1, 2, 3, 4);
        p.delete(4);
        assertEquals(3, p.getPlayingRid());
        p.delete(1);
        assertEquals(1, p.getCurIndex());
        assertEquals(3, p.getPlayingRid());
        p.delete(3);
        assertEquals(2, p.getPlayingRid());
        p.delete(9);
        assertEquals(0, p.getCurIndex());
        assertEquals(1, p.size());
    }

    @Test
    public void setCurIndexClampsOutOfRange() {
        // An index outside 0..size-1, such as 7, 3 or -1 on three items, resets to 0, while an
        // empty list reports -1 and has no current bean.
        CurPlaylist p = list(0, 7, 1, 2, 3);
        assertEquals(0, p.getCurIndex());
        p.setCurIndex(2);
        assertEquals(2, p.getCurIndex());
        p.setCurIndex(3);
        assertEquals(0, p.getCurIndex());
        p.setCurIndex(2);
        p.setCurIndex(-1);
        assertEquals(0, p.getCurIndex());
        p = list(0, 0);
        assertEquals(-1, p.getCurIndex());
        assertNull(p.getCurBean());
    }

    @Test
    public void equalComparesParentIdsAndItemIdsInOrder() {
        // The cursor is ignored; equality needs parent rids that are both null or equal, plus the
        // same item rids in the same order, so a swapped order, a shorter list or a null argument
        // all give false.
        CurPlaylist p = list(5, 0, 1, 2);
        assertTrue(p.equal(list(5, 1, 1, 2)));
        assertTrue(list(-1, 0, 1, 2).equal(list(-1, 0, 1, 2)));
        assertFalse(p.equal(list(6, 0, 1, 2)));
        assertFalse(p.equal(list(-1, 0, 1, 2)));
        assertFalse(list(-1, 0, 1, 2).equal(p));
        assertFalse(p.equal(list(5, 0, 2, 1)));
        assertFalse(p.equal(list(5, 0, 1)));
        assertFalse(p.equal(null));
    }

    @Test
    public void managerKeepsThePlayModeAndAppendStartsThenAppends() {
        PlaylistManager m = PlaylistManager.getInstance();
        // With no playlist, appending with true creates one and starts at its first item; a later
        // append extends the same object and leaves the cursor where it was.
        m.appendToPlaylist(beans(1, 2), true);
        CurPlaylist p = m.getPlaylist();
        assertEquals(1, m.getCurBean().rid);
        m.appendToPlaylist(beans(3), true);
        assertSame(p, m.getPlaylist());
        assertEquals(3, p.size());
        assertEquals(1, m.getCurBean().rid);

        // The play mode lives on the manager, so SINGLE survives two startPlaylist calls and the
        // newest list repeats rid 6.
        m.setPlayMode(PlayMode.SINGLE);
        m.startPlaylist(beans(4, 5), 1);
        m.startPlaylist(beans(6, 7), 0);
        assertEquals(PlayMode.SINGLE, m.getPlayMode());
        assertEquals(6, m.getPlaylist().getNext().rid);
        assertEquals(6, m.getPlaylist().getNext().rid);
    }
}
