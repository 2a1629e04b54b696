/*
 * Checks the launcher and the settings screen under Robolectric. The first test covers the titles
 * in the grid and where a tap or the menu leads. The second compares the column count of an
 * 800-pixel grid on a 320-pixel screen with the setting on and off. The third checks how the
 * setting's list item looks and that clicks toggle the stored preference.
 */
package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static RecyclerView players(Activity launcher) {
        return launcher.findViewById(R.id.players);
    }

    @Test
    public void launcherShowsTheSixPlayersAndATapOpensOne() {
        // setup() runs create, start, resume and visible, so the grid lays out its children before
        // they are read.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < players(launcher).getChildCount(); i++) {
            shown.add(((TextView) players(launcher).getChildAt(i)).getText().toString());
        }
        // The titles must come in PLAYERS order, which MainActivity relies on to pick the class.
        assertEquals(Arrays.asList("Morning songs", "Evening songs", "Devotional songs", "Children's songs", "Stories",
                "Lullabies"), shown);

        // Index 4 is "Stories", the fifth entry in PLAYERS.
        players(launcher).getChildAt(4).performClick();
        assertEquals(Audioplayer_1618927698_a413ddc5d8.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // A menu item with id R.string.settings stands for the settings entry that MainActivity
        // adds.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.string.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    // The number of columns of a grid 800 pixels wide, on a screen of 320
    private static int columnsOfAWideGrid() {
        // Only create runs here, so the 800 by 400 layout params are in place before the first
        // layout.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        players(controller.get()).setLayoutParams(new FrameLayout.LayoutParams(800, 400));
        controller.start().resume().visible();
        // Lets the pending layout pass run, so the column count reflects the new width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(320, DisplayUtils.getScreenWidth(controller.get()));
        return players(controller.get()).getNumColumns();
    }

    @Test
    public void gridFitsItsColumnsToItsWidthOnlyWhileTheSettingIsOn() {
        // Items as wide as two columns of the screen: 800 / 5 = 320 / 2
        assertEquals(5, columnsOfAWideGrid());
        // commit() writes at once, so the next activity reads the setting as off. Its column count
        // then ignores the width and equals the resource's span count.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adaptive_columns", false).commit();
        assertEquals(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.grid_span_count),
                columnsOfAWideGrid());
    }

    @Test
    public void settingShowsItsWholeTitleAndAClickTurnsItOffAndOn() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets the list fill, so its first child is the setting's item.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        View item = list.getChildAt(0);
        TextView title = item.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.adaptive_columns), title.getText().toString());
        // The title may wrap, so a long title is shown whole rather than cut to one line.
        assertFalse(title.isSingleLine());

        // The preference is not yet stored, so the default of true applies; each click flips it.
        assertTrue(DisplayUtils.hasAdaptiveColumns(settings));
        list.performItemClick(item, 0, 0);
        assertFalse(DisplayUtils.hasAdaptiveColumns(settings));
        list.performItemClick(item, 0, 0);
        assertTrue(DisplayUtils.hasAdaptiveColumns(settings));
    }
}
