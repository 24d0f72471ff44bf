package net.ralnera.vivo_chat;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start command: the app in its host, Robolectric, with the stand-in server
 * running. It launches the app as the launcher does and prints what the screen shows.
 */
@RunWith(StandInRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen = Screens.launch();
        for (Intent next; screen.isFinishing() && (next = Screens.nextIntent()) != null; ) {
            screen = Screens.start(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Screens.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
