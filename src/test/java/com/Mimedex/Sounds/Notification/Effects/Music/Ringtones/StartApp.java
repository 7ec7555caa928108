package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): opens the screen from the launcher intent, as
 * Android would, and prints what it then shows. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host host = new Host();
        Audio522785 screen = host.launch(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        System.out.println("Title: " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(android.R.id.text1);
            System.out.println("Row " + i + ": " + row.getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("Showing: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
    }
}
