/*
 * Checks that a first launch, starting from the clean state the runner leaves after each test,
 * opens the main screen, which finishes at once and hands over to the sign-in screen.
 */
package net.ralnera.vivo_chat;

import android.app.Activity;

import net.ralnera.vivo_chat.activities.AuthenticationActivity_;
import net.ralnera.vivo_chat.activities.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(StandInRunner.class)
public class StartTest {

    @Test
    public void freshInstallLaunchShowsPhoneSignIn() {
        Activity main = Screens.launch();
        assertTrue(main instanceof MainActivity_);
        assertTrue(main.isFinishing());

        Activity signIn = Screens.next(main);
        assertTrue(signIn instanceof AuthenticationActivity_);
        // Finding the authentication string among the screen's texts shows that the sign-in form
        // is on display, not merely that the activity started.
        assertTrue(Screens.texts(signIn).contains(signIn.getString(R.string.authentication)));
    }
}
