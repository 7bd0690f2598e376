/*
 * Robolectric tests of the parent lock. showParentControl opens LockActivity from the game, where
 * a multiplication question with eight answer choices must be answered right before the time-limit
 * settings appear. The chosen limit is stored in TimeLimitUtils. A stored limit then makes
 * AppActivity open the lock on its own once enough shown time has passed.
 */
package com.melnodex.child.story.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnodex.child.story.R;
import com.melnodex.child.story.thirdparty.cocos.NativeInteraction;
import com.melnodex.child.story.utils.TimeLimitUtils;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentLockTest {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @After
    public void tearDown() {
        AppActivity.Instance = null;
    }

    /**
     * Starts the game, asks for parent control and checks that the started intent targets
     * LockActivity without isAuto, then builds the lock from that same intent.
     */
    private LockActivity openFromGame() {
        ShadowActivity game = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
        looper.idle();
        NativeInteraction.showParentControl();
        looper.idle();
        Intent intent = game.getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("isAuto", false));
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    private static List<Integer> options(GridView grid) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(Integer.parseInt(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString()));
        }
        return out;
    }

    /**
     * Splits the question on runs of non-digits, so text such as 7×8=? gives 7 and 8 and a product
     * of 56. The question must start with a digit, and both factors lie in 4 to 9, so products run
     * from 16 to 81.
     */
    private static int product(LockActivity lock) {
        String[] factors = ((TextView) lock.findViewById(R.id.tv_ques)).getText().toString().split("\\D+");
        int a = Integer.parseInt(factors[0]);
        int b = Integer.parseInt(factors[1]);
        assertTrue(a >= 4 && a <= 9 && b >= 4 && b <= 9);
        return a * b;
    }

    private static void pick(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    /**
     * Checks that the grid has 8 distinct options including the product, then clicks the first
     * right or the first wrong one; a wrong click must change the option list.
     */
    private static void answer(LockActivity lock, boolean right) {
        GridView grid = lock.findViewById(R.id.gv_options);
        List<Integer> options = options(grid);
        int answer = product(lock);
        assertEquals(8, new HashSet<>(options).size());
        assertTrue(options.contains(answer));
        for (int i = 0; i < options.size(); i++) {
            // True when this option's rightness matches what was asked for.
            if ((options.get(i) == answer) == right) {
                pick(grid, i);
                if (!right) {
                    assertNotEquals(options, options(grid));
                }
                return;
            }
        }
    }

    private static int shown(LockActivity lock) {
        return lock.findViewById(R.id.ll_setting_time).getVisibility();
    }

    @Test
    public void showParentControlAsksTheParentThenStoresTheChosenLimit() {
        LockActivity lock = openFromGame();
        // -1 means no radio is checked before any limit is stored.
        assertEquals(-1, ((RadioGroup) lock.findViewById(R.id.rg_time_limit)).getCheckedRadioButtonId());
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A full back press does not close the lock while the question is unanswered.
        assertFalse(lock.isFinishing());

        // Thirty wrong answers in a row never reveal the settings.
        for (int i = 0; i < 30; i++) {
            answer(lock, false);
            assertEquals(View.GONE, shown(lock));
        }
        answer(lock, true);
        assertEquals(View.VISIBLE, shown(lock));
        assertEquals(View.GONE, lock.findViewById(R.id.verifyView).getVisibility());

        lock.findViewById(R.id.rb_twenty_mins).performClick();
        lock.findViewById(R.id.bt_ok).performClick();
        assertTrue(lock.isFinishing());
        // Twenty minutes is stored as type 1.
        assertEquals(1, TimeLimitUtils.getTimeLimitType());

        // Reopening checks the radio that matches the stored type.
        LockActivity again = openFromGame();
        assertEquals(R.id.rb_twenty_mins, ((RadioGroup) again.findViewById(R.id.rg_time_limit)).getCheckedRadioButtonId());
    }

    private void idleFor(long ms) {
        looper.idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void storedLimitLocksTheGameAfterItsShownTimeOnly() {
        ActivityController<AppActivity> free = Robolectric.buildActivity(AppActivity.class).setup();
        // With no stored limit, 31 shown minutes open nothing.
        idleFor(31 * 60_000);
        assertNull(shadowOf(free.get()).getNextStartedActivity());
        free.pause().stop().destroy();

        // Type 0 locks after 10 shown minutes: 6 before the pause plus 4 after it, while the 30
        // paused minutes are not counted; 1 s before that, nothing has started.
        TimeLimitUtils.setTimeLimitType(0);
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        ShadowActivity shadow = shadowOf(game.get());
        idleFor(6 * 60_000);
        game.pause();
        idleFor(30 * 60_000);
        game.resume();
        idleFor(4 * 60_000 - 1_000);
        assertNull(shadow.getNextStartedActivity());
        idleFor(1_000);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isAuto", false));
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        // The automatically opened lock shows the have_rest title.
        assertEquals(lock.getString(R.string.have_rest), ((TextView) lock.findViewById(R.id.tv_title)).getText().toString());
    }
}
