/*
 * Robolectric tests that drive the Memory activity through its buttons and card views, then check
 * views, board state and stored preferences. Each test builds an activity, clicks through a round,
 * and runs the main looper forward so the card handling that waits on it takes place. The helpers
 * share one sequence: deal with started, list the board with cards, click pairs found by other,
 * and finish a round at a chosen elapsed time with finishIn.
 */
package com.aldazo.memory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    @Test
    public void launchShowsStoredHighScore() {
        Memory m = Robolectric.setupActivity(Memory.class);
        assertEquals("High score: 0", text(m, R.id.highScore));
        assertEquals(View.VISIBLE, m.findViewById(R.id.start_button).getVisibility());
        // The second activity reads the same preferences file, so the stored 42 replaces the
        // default of 0 shown on the first launch.
        prefs(m).edit().putLong("high_score", 42).commit();
        assertEquals("High score: 42", text(Robolectric.setupActivity(Memory.class), R.id.highScore));
    }

    @Test
    public void startDealsEighteenFaceDownPairs() {
        Memory m = started();
        FrameLayout board = m.findViewById(R.id.drawLayout);
        // Icon ids run from 0 to 17, and each must occur exactly twice, which makes 36 cards in
        // all.
        int[] counts = new int[18];
        for (Memory.Card card : cards(m)) {
            counts[card.icon_id]++;
            assertEquals(View.VISIBLE, card.c_icon.getVisibility());
            assertEquals(View.INVISIBLE, card.o_icon.getVisibility());
            assertTrue(card.lp.width > 0 && card.lp.height > 0);
            assertEquals(board.getWidth() / 6, card.lp.width);
            assertEquals(board.getHeight() / 6, card.lp.height);
        }
        for (int n : counts)
            assertEquals(2, n);
        for (int id : new int[] {R.id.highScore, R.id.myScore, R.id.completed, R.id.start_button})
            assertEquals(View.INVISIBLE, m.findViewById(id).getVisibility());
        // The board holds 72 child views, two per card. After a second start the count stays 72,
        // so the old views do not pile up on the board.
        assertEquals(72, board.getChildCount());
        finishIn(m, 1000);
        m.findViewById(R.id.start_button).performClick();
        assertEquals(72, board.getChildCount());
        assertEquals(36, m.mboard.close_map.size());
        assertEquals(36, m.mboard.open_map.size());
        assertEquals(View.VISIBLE, cards(m).get(0).c_icon.getVisibility());
    }

    @Test
    public void turningCardsJudgesPairs() {
        Memory m = started();
        List<Memory.Card> cards = cards(m);
        Memory.Card a = cards.get(0), b = other(cards, a, false), c = other(cards, a, true);
        a.c_icon.performClick();
        assertEquals(View.VISIBLE, a.o_icon.getVisibility());
        assertNotNull(a.o_icon.getDrawable());
        assertEquals(View.INVISIBLE, a.c_icon.getVisibility());
        // Clicking the open face does nothing. Clicking a third card while two cards wait to be
        // judged is ignored, so c stays shut.
        a.o_icon.performClick();
        b.c_icon.performClick();
        c.c_icon.performClick();
        assertFalse(c.open);
        // After the wait, the mismatched a and b turn face down again, and missed_pairs counts 1.
        idle();
        assertTrue(a.exists && !a.open && !b.open);
        assertEquals(View.VISIBLE, a.c_icon.getVisibility());
        assertEquals(View.INVISIBLE, b.o_icon.getVisibility());
        assertEquals(1, m.mboard.missed_pairs);
        a.c_icon.performClick();
        c.c_icon.performClick();
        idle();
        assertFalse(a.exists || c.exists);
        assertEquals(View.INVISIBLE, a.o_icon.getVisibility());
        assertEquals(View.INVISIBLE, c.c_icon.getVisibility());
        // A card that has left the board takes no clicks: no card becomes pending and the miss
        // count stays the same.
        a.c_icon.performClick();
        assertNull(m.mboard.other_open);
        assertEquals(1, m.mboard.missed_pairs);
    }

    @Test
    public void finishingScoresAndKeepsHighScore() {
        Memory m = started();
        m.mboard.missed_pairs = 4;
        long score = finishIn(m, 596000);
        // With 4 misses and 596000 ms elapsed, the expected score is 100000000 / 600000, which is
        // 166 under integer division.
        assertEquals(100000000 / (596000 + 4000), score);
        assertEquals("Your score: " + score, text(m, R.id.myScore));
        assertEquals("New high score !", text(m, R.id.highScore));
        assertEquals(score, prefs(m).getLong("high_score", 0));
        for (int id : new int[] {R.id.highScore, R.id.myScore, R.id.completed, R.id.start_button})
            assertEquals(View.VISIBLE, m.findViewById(id).getVisibility());

        m.findViewById(R.id.start_button).performClick();
        m.mboard.missed_pairs = 4;
        // An equal score in a later round is not a new high score. The old text comes back and the
        // stored value stays the same.
        assertEquals(score, finishIn(m, 596000));
        assertEquals("High score: " + score, text(m, R.id.highScore));
        assertEquals(score, prefs(m).getLong("high_score", 0));
    }

    static Memory started() {
        Memory m = Robolectric.setupActivity(Memory.class);
        m.findViewById(R.id.start_button).performClick();
        return m;
    }

    static List<Memory.Card> cards(Memory m) {
        List<Memory.Card> list = new ArrayList<>();
        for (Memory.Card[] row : m.mboard.c)
            for (Memory.Card card : row)
                list.add(card);
        return list;
    }

    /**
     * Returns the first card other than a whose icon matches a's when same is true, or differs
     * from it when same is false. Returns null if no such card exists.
     */
    static Memory.Card other(List<Memory.Card> cards, Memory.Card a, boolean same) {
        for (Memory.Card card : cards)
            if (card != a && (card.icon_id == a.icon_id) == same)
                return card;
        return null;
    }

    /** Opens every pair; before the last is judged, the round is made to have lasted millis. */
    static long finishIn(Memory m, long millis) {
        List<Memory.Card> cards = cards(m);
        // Pairs already removed are skipped, so a board that is partly cleared can still be
        // finished.
        for (Memory.Card a : cards) {
            if (!a.exists)
                continue;
            a.c_icon.performClick();
            other(cards, a, true).c_icon.performClick();
            // start_time is pulled back before every pair is judged, so the final judgement sees
            // about millis elapsed.
            m.mboard.start_time = System.currentTimeMillis() - millis;
            idle();
        }
        return Long.parseLong(text(m, R.id.myScore).substring("Your score: ".length()));
    }

    static void idle() {
        // Runs the main looper 1500 ms ahead, which is long enough for the delayed flip and
        // removal that the tests wait for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    static SharedPreferences prefs(Memory m) {
        return m.getSharedPreferences("myPrefs", Memory.MODE_PRIVATE);
    }

    static String text(Memory m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }
}
