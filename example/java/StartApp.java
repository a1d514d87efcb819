import com.draredex.host.AndroidSystem;
import com.draredex.host.GsipEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would: the launcher opens HomeActivity, which starts the voip service;
 * the service starts its engine, registers and broadcasts its registration status. Then prints what
 * the screen shows (the visible texts of the current tab, the dial pad).
 *
 * The app has no screen that creates its standard account, so the device restores the app's data
 * (its preferences) with one, and the brand server knows that account's brand.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The system boots first, because the brand and the account below are put into it.
        AndroidSystem.boot();
        GsipEngine.addBrand("10001", "Draredex", "http://brand.invalid", "info");
        // The account uses brand code 10001, the brand added just above, since the app has no
        // screen that creates it.
        AndroidSystem.restoreAccount("10001", "1000100", "4321", "secret");

        AndroidSystem.launchHome();
        // Prints the current activity's name as a header, then each visible text on its own line.
        System.out.println("---- " + AndroidSystem.current().getClass().getSimpleName() + " ----");
        for (String text : AndroidSystem.screenTexts()) {
            System.out.println(text);
        }
    }
}
