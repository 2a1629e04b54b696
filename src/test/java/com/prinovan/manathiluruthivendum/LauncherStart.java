package com.prinovan.manathiluruthivendum;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: builds the launcher activity as Android would and prints
 * what its screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() {
        // setup() runs create, start, resume and visible, so the list has laid out its rows before
        // they are read.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView players = launcher.findViewById(R.id.players);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < players.getChildCount(); i++) {
            // Each row is read as a single TextView; a different row layout makes this cast throw
            // ClassCastException.
            System.out.println("  " + ((TextView) players.getChildAt(i)).getText());
        }
    }
}
