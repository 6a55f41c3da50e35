/*
 * Checks MainActivity on its own, without a controller. It covers the chart layout in both
 * orientations, answering with keys, the pointer, and the settings kept across restarts. It also
 * covers the helpers that pick directions and count the right answers a row needs. Each test's
 * activities are tracked, so restart and the @After hook destroy every one. What one activity
 * saves is read back by the next start within the same test.
 */
package com.elsania.visualchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.content.Context.MODE_PRIVATE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsania.visualchart.standalone.R;

import lib.visual.chart.ChartConfig;
import lib.visual.chart.ChartRow;
import lib.visual.chart.prefs.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Indexed by direction value, so DIRECTION_KEYS[d] is the key for direction d: 0 up, 1 right,
     * 2 down, 3 left.
     */
    private static final int[] DIRECTION_KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT};

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    private MainActivity restart(MainActivity activity) {
        // Destroys the latest activity before starting the next, so the new one reads what the old
        // one saved.
        started.remove(started.size() - 1).pause().stop().destroy();
        return start();
    }

    @After
    public void destroyActivities() {
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RelativeLayout.LayoutParams pointer(MainActivity activity) {
        return (RelativeLayout.LayoutParams) activity.pointView.getLayoutParams();
    }

    private static void press(MainActivity activity, int keyCode) {
        // Calls onKeyDown directly, which skips key dispatch through the window.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void answerRight(MainActivity activity) {
        // Presses the key for the direction expected at the current column, so the answer is
        // always right.
        press(activity, DIRECTION_KEYS[activity.needTestValues.get(activity.currentCol)]);
    }

    @Test
    public void opensOnTheAppsApplicationAndShowsTheWholeChartInPortrait() {
        MainActivity activity = start();

        assertTrue(activity.getApplication() instanceof VisualChartApplication);
        // The first start clears the first-run flag; if the key were missing, it would read as
        // true here.
        assertFalse(AppPrefs.getInstance().prefs.getBoolean("IS_FIRST_RUN", true));
        // Portrait shows all 14 rows, from 0.1/4.0 at the top down to 2.0/5.3, whose row holds 8
        // optotypes.
        assertEquals(14, activity.rootLayout.getChildCount());
        View top = activity.rootLayout.getChildAt(0);
        View bottom = activity.rootLayout.getChildAt(13);
        assertEquals("0.1", text(top, R.id.tv_decimal));
        assertEquals("4.0", text(top, R.id.tv_standard));
        assertEquals("2.0", text(bottom, R.id.tv_decimal));
        assertEquals("5.3", text(bottom, R.id.tv_standard));
        assertEquals(8, ((LinearLayout) bottom.findViewById(R.id.ll_row)).getChildCount());
        assertEquals("5米", activity.distanceText.getText().toString());
        assertEquals("标准检查5米", text(activity.getWindow().getDecorView(), R.id.tv_bottom_description));

        // the pointer stands just under the optotype to read on the current row
        View cell = ((LinearLayout) top.findViewById(R.id.ll_row)).getChildAt(0);
        View icon = ((RelativeLayout) cell).getChildAt(0);
        int[] cellAt = new int[2];
        int[] pointAt = new int[2];
        cell.getLocationInWindow(cellAt);
        activity.pointView.getLocationInWindow(pointAt);
        // Window coordinates of the icon: its cell's position plus the icon's offset inside the
        // cell.
        int iconLeft = cellAt[0] + icon.getLeft();
        int iconBottom = cellAt[1] + icon.getBottom();
        assertTrue(pointAt[0] > iconLeft && pointAt[0] < iconLeft + icon.getWidth());
        // The pointer must lie within the icon's width and less than 20 px below its bottom edge.
        assertTrue(pointAt[1] >= iconBottom && pointAt[1] < iconBottom + 20);

        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        // The hint shows on the first start only: after the reset, the restart leaves no dialog
        // behind.
        ShadowAlertDialog.reset();
        restart(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsOnlyTheCurrentRow() {
        MainActivity activity = start();

        // Landscape has a single row view, starting at row 0 (4.0), and the head is shown.
        assertEquals(1, activity.rootLayout.getChildCount());
        assertEquals("4.0", text(activity.rootLayout.getChildAt(0), R.id.tv_standard));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_head).getVisibility());
    }

    @Test
    public void dpadAnswersMoveThePointerAndTheRows() {
        MainActivity activity = start();

        // at the first round each row up to 4.9 asks one right answer: a passed row goes on
        for (int row = 0; row < 10; row++) {
            assertEquals(row, activity.currentRow);
            answerRight(activity);
        }
        // After ten passed rows, row 10 (5.0) asks for four right answers.
        assertEquals(10, activity.currentRow);
        assertEquals(4, activity.needCorrectNum);

        // On a row that needs four answers, a right answer moves the pointer along the row instead
        // of changing rows.
        int before = pointer(activity).leftMargin;
        answerRight(activity);
        assertEquals(1, activity.currentCol);
        assertNotEquals(before, pointer(activity).leftMargin);

        // the play key is no direction: four wrong answers fail the row and go back one
        for (int wrong = 0; wrong < 4; wrong++) {
            press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
        // Falling back from row 10 lands on row 9 at column 0, which now asks for three right
        // answers.
        assertEquals(9, activity.currentRow);
        assertEquals(0, activity.currentCol);
        assertEquals(3, activity.needCorrectNum);

        // single-step (pattern 2): the arrows only move the pointer along the row
        activity.getSharedPreferences("config_info", MODE_PRIVATE).edit().putInt("pattern", 2).apply();
        // The pattern is read at start, so the activity is restarted to pick it up.
        activity = restart(activity);
        // In pattern 2 the pointer starts at column 1, and arrow keys record no answers.
        assertEquals(1, activity.currentCol);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, activity.currentCol);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, activity.currentCol);
        assertTrue(activity.answers.isEmpty());
    }

    @Test
    public void changeIconSwitchesThePointerBetweenArrowAndPoint() {
        MainActivity activity = start();
        View changeIcon = activity.findViewById(R.id.tv_change_icon);

        // Each click toggles the pointer between the point (tag "1") and the arrow (tag "0").
        changeIcon.performClick();
        assertEquals("1", activity.pointView.getTag());
        assertEquals(R.mipmap.point_stick, shadowOf(activity.pointView.getDrawable()).getCreatedFromResId());
        changeIcon.performClick();
        assertEquals("0", activity.pointView.getTag());
        assertEquals(R.mipmap.arrow_stick, shadowOf(activity.pointView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingTheAddressShowsTheVersion() {
        start().findViewById(R.id.tv_ip).performClick();

        assertEquals("本软件当前版本是 v1.0.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTitleShowsAndHidesTheHeadAndTheNextStartKeepsIt() {
        MainActivity activity = start();
        // The head starts hidden, and its state after each title click is kept across restarts.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_head).getVisibility());

        activity.findViewById(R.id.tv_title).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_head).getVisibility());
        activity = restart(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_head).getVisibility());

        activity.findViewById(R.id.tv_title).performClick();
        activity = restart(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_head).getVisibility());
    }

    @Test
    public void theBrightnessBarSetsTheWindowAndTheNextStartRestoresIt() {
        MainActivity activity = start();
        // Brightness starts at full, 1.0, and progress 51 gives 51 / 255 = 0.2. Both the window
        // value and the bar position come back after restart.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        activity = restart(activity);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(51, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void rowsGrowTenfoldOverTheChartAndHalveAtTheShortDistance() {
        List<ChartRow> rows = ChartConfig.standardDistanceRows;
        assertEquals(14, rows.size());
        // At 5 m, row 0 is 7.27 × 10 = 72.7 mm and row 10 is 7.27 mm; each short-distance row is
        // exactly half its standard-distance row.
        assertEquals(72.7, rows.get(0).iconSize, 0.01);
        assertEquals(7.27, rows.get(10).iconSize, 0.01);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i).iconSize / 2, ChartConfig.shortDistanceRows.get(i).iconSize, 1e-9);
            // computeNeedCorrectNum asks up to 3 right answers on rows 7 to 9 and 4 from row 10
            assertTrue(rows.get(i).columnCount >= (i >= 10 ? 4 : i >= 7 ? 3 : 1));
        }
        // ChartConfig gives row 13 a lineCount of 3, so this holds.
        assertNotEquals(2, rows.get(13).lineCount);
    }

    @Test
    public void everyDirectionIsAskedForAndNoneTwiceInARow() {
        MainActivity activity = start();
        // Each visualType is checked on a list of 8 optotypes, and neighbouring directions must
        // differ.
        for (int visualType = 0; visualType < 3; visualType++) {
            activity.visualType = visualType;
            List<Integer> directions = activity.buildDirectionList(8);
            // randomIndexes gives the order in which positions of the list are asked.
            List<Integer> asked = activity.randomIndexes(directions);
            for (int i = 1; i < directions.size(); i++) {
                assertNotEquals(directions.get(i - 1), directions.get(i));
            }
            if (visualType == 0) {
                // E: each of the four directions twice, and the first four to read cover all of them
                Set<Integer> firstFour = new HashSet<>();
                for (int i = 0; i < 4; i++) {
                    firstFour.add(directions.get(asked.get(i)));
                }
                assertEquals(4, firstFour.size());
                assertEquals(2, Collections.frequency(directions, 3));
            } else {
                // C and the pictures: every optotype is asked once
                assertEquals(new HashSet<>(List.of(0, 1, 2, 3, 4, 5, 6, 7)), new HashSet<>(asked));
            }
        }
    }

    @Test
    public void rightAnswersNeededFollowThePatternAndTheRound() {
        MainActivity activity = start();
        // Each case sets pattern, firstRound, moveForward and row, then checks needCorrectNum. For
        // example, in the first round pattern 1 asks for 2 at row 10 where pattern 0 asks for 4,
        // and pattern 1 moving back at row 12 asks for 1.
        int[][] cases = {
                // pattern, firstRound, moveForward, row, needed
                {0, 1, 1, 9, 1}, {0, 1, 1, 10, 4}, {0, 0, 1, 2, 1}, {0, 0, 1, 3, 2}, {0, 0, 1, 7, 3},
                {0, 0, 1, 12, 4}, {1, 1, 1, 9, 1}, {1, 1, 1, 10, 2}, {1, 0, 1, 2, 1}, {1, 0, 1, 3, 2},
                {1, 0, 0, 12, 1}};
        for (int[] c : cases) {
            activity.pattern = c[0];
            activity.firstRound = c[1] == 1;
            activity.moveForward = c[2] == 1;
            activity.currentRow = c[3];
            activity.computeNeedCorrectNum();
            assertEquals("case " + Arrays.toString(c), c[4], activity.needCorrectNum);
        }
    }
}
