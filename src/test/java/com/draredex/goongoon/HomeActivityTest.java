/*
 * Drives the home screen through the dial pad of a given brand. It covers leaving with back, the
 * options menu and its profile item, hiding the PBX tab for a brand without the page, and the
 * update offer dialog. Each test calls launch first, which fills pad and home. Brand "12345" has
 * the PBX page; "99999" leaves PBX_PAGE at "N".
 */
package com.draredex.goongoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draredex.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    DialPad pad;
    HomeActivity home;

    /**
     * DialPadTest.launch starts the dial pad, and the home activity is then taken from the top of
     * the host's stack. So launch must run before pressMenu or any use of home.
     */
    void launch(String brand) {
        pad = DialPadTest.launch(brand, "info", "alice");
        home = (HomeActivity) AndroidSystem.top();
    }

    /** The user presses the menu key on the dial pad; true when the home screen's menu opened. */
    boolean pressMenu() {
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AndroidSystem.settle();
        // Reads the options panel state of the home window by reflection, passing false so no
        // state is created when none exists. A null result counts as a closed menu.
        Object panel = ReflectionHelpers.callInstanceMethod(home.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return panel != null && (Boolean) ReflectionHelpers.getField(panel, "isOpen");
    }

    @Test
    public void backSendsTheExitAndTheHomeScreenLeaves() {
        launch("12345");
        // Back on the dial pad ends the home activity as well, leaving no activity on top.
        pad.onBackPressed();
        AndroidSystem.settle();
        assertTrue(home.isDestroyed());
        assertNull(AndroidSystem.top());
    }

    @Test
    public void menuItemReachesThePbxPageAndATabClickClosesIt() {
        launch("12345");
        // The PBX page is activated before the menu press; the "99999" test shows the menu does
        // not open without it.
        PbxActivity pbx = DialPadTest.activatePbx();
        assertTrue(pressMenu());
        Menu menu = shadowOf(home).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        // The four items must appear in exactly this order.
        assertEquals(Arrays.asList(home.getString(R.string.MenuPhone), home.getString(R.string.MenuName),
                home.getString(R.string.menu_Addextension), home.getString(R.string.MenuProfile)), titles);

        MenuItem profile = menu.getItem(titles.indexOf(home.getString(R.string.MenuProfile)));
        // Selects the item the way the framework does for the options panel, by passing its
        // feature id.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, profile);
        AndroidSystem.settle();
        assertSame(pbx, AndroidSystem.current());
        assertEquals(View.VISIBLE, pbx.profileLayout.getVisibility());
        // A click on the PBX tab while the profile is showing hides the profile again.
        home.pbxTabView.performClick();
        AndroidSystem.settle();
        assertEquals(View.GONE, pbx.profileLayout.getVisibility());
    }

    @Test
    public void withoutThePbxPageItsTabAndMenuStayHidden() {
        launch("99999");
        // For a brand without the page, the stored flag is "N", the tab is gone and the menu never
        // opens.
        assertEquals("N", DraredexHelper.prefs.getString("PBX_PAGE", ""));
        assertEquals(View.GONE, home.pbxTabView.getVisibility());
        assertFalse(pressMenu());
    }

    @Test
    public void updateOfferStartsTheDownloadOnceTheUserAgrees() {
        launch("12345");
        // The action comes from a string resource, and the apk location travels in the "path"
        // extra.
        Intent offer = new Intent(home.getString(R.string.updateavailable))
                .putExtra("path", "http://acme.example/00000_app.apk");
        AndroidSystem.broadcast(offer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.update_notice), ((TextView) dialog.findViewById(R.id.upNote)).getText());
        // Cancel closes the dialog without starting any service.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(AndroidSystem.app()).peekNextStartedService());

        // Sending the same offer again opens a fresh dialog, which must be looked up anew.
        AndroidSystem.broadcast(offer);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
        Intent download = shadowOf(AndroidSystem.app()).peekNextStartedService();
        // OK starts DownloadService and passes the offered path on as its "url" extra.
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("http://acme.example/00000_app.apk", download.getStringExtra("url"));
    }
}
