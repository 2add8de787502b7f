/*
 * Drives the TV list against the StubServer. It covers loading categories and caching logos, the
 * HQ tab, search, the password for the adult category, channel clicks that open the guide and then
 * play, and the exit on back. Grid rows are maps read through the ObjectChanal and TitleChanal
 * keys, and on-screen messages are found by their text with shown. Each action that starts a load
 * is followed by settle, which runs the queued AsyncTasks and then the main looper, so their
 * results reach the views before the assertions.
 */
package com.calvibex.lolapptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class TvListTest extends AppTestSupport {

    private static OnlainChanal channel(TvList list, int position) {
        GridView grid = (GridView) list.findViewById(R.id.chanalList);
        return (OnlainChanal) ((Map<?, ?>) grid.getItemAtPosition(position)).get("ObjectChanal");
    }

    private static void clickChannel(TvList list, int position) {
        shadowOf((GridView) list.findViewById(R.id.chanalList)).performItemClick(position);
    }

    /**
     * Settles after the click, so the category's rows are in the grid before the caller checks it.
     */
    private static void clickCategory(TvList list, int id) {
        list.findViewById(id).performClick();
        settle();
    }

    /** Opens the button's dialog, types the text into its field and presses OK. */
    private static AlertDialog answer(TvList list, int buttonId, AlertDialog previous, int fieldId, String text) {
        list.findViewById(buttonId).performClick();
        // Passing the earlier dialog keeps a second call from returning the dialog the first call
        // already answered.
        AlertDialog dialog = nextDialog(previous);
        ((EditText) dialog.findViewById(fieldId)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();
        return dialog;
    }

    @Test
    public void startReopensSavedCategoryAndCachesLogos() {
        TvList list = openList().get();
        assertEquals("РАЗВЛЕКАТЕЛЬНЫЕ", title(list));
        assertEquals(Arrays.asList("ТНТ", "СТС", "Ren TV"), channelNames(list));
        // A logo fetched from logo/tnt.png is cached as imgtnt.png in the files directory.
        assertTrue(new File(app.getFilesDir(), "imgtnt.png").isFile());
        // The third channel has no logo on the server and gets the imgNOTLOGO placeholder, whose
        // own file exists.
        assertEquals("imgNOTLOGO", channel(list, 2).getSrcImage());
        assertTrue(new File(channel(list, 2).getUriImage()).isFile());
        // The placeholder of a logo the server lacks is not cached under that logo's name.
        assertFalse(new File(app.getFilesDir(), "imgrentv.png").exists());
        // Requests counted here let the check below see that reopening did not fetch that logo
        // again.
        int logoRequests = server.requests.size();

        // These two keys choose the category the list opens with, by its URL part and by its
        // title.
        preferences.edit().putString("startURLCategory", "religioznye").putString("startNmaeCategory", "РЕЛИГИОЗНЫЕ").commit();
        list = openList().get();
        assertEquals("РЕЛИГИОЗНЫЕ", title(list));
        assertEquals(Collections.singletonList("Spas"), channelNames(list));
        assertEquals("imgNOTLOGO", channel(list, 0).getSrcImage());
        clickCategory(list, R.id.ctg1);
        assertEquals(3, channelNames(list).size());
        assertFalse(server.requests.subList(logoRequests, server.requests.size()).contains("loltv.example/logo/tnt.png"));

        // An entry without a field is skipped, the rest still load; a logo that does not decode is not cached.
        clickCategory(list, R.id.ctg5);
        assertEquals(Arrays.asList("MUZ-TV", "Ля-Минор"), channelNames(list));
        assertFalse(new File(app.getFilesDir(), "imglaminor.png").exists());
    }

    @Test
    public void categoryButtonsReloadTheGridAndPg18HidesAdult() {
        TvList list = openList().get();
        // With default preferences ctg11 is shown; once pg18 is set to false, a newly opened list
        // hides it.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ctg11).getVisibility());
        clickCategory(list, R.id.ctg6);
        assertEquals("СПОРТИВНЫЕ", title(list));
        assertEquals(Collections.singletonList("Sport 1"), channelNames(list));

        preferences.edit().putBoolean("pg18", false).commit();
        list = openList().get();
        assertEquals(View.GONE, list.findViewById(R.id.ctg11).getVisibility());
    }

    @Test
    public void hqTabAsksTheHdList() {
        TvList list = openList().get();
        TabHost tabs = (TabHost) list.findViewById(R.id.tab_host);
        // Tab 1 is the HQ tab, which loads the HD version of the current category.
        tabs.setCurrentTab(1);
        settle();
        assertEquals(Collections.singletonList("ТНТ HD"), channelNames(list));

        // A category of the form search:<words> loads search results under the given title.
        list.channelsFragment.checkedCategory("search:кино хит", "ПОИСК");
        // The MQ rows are already posted when the tab changes: none of them may reach the HQ list.
        runBackground();
        tabs.setCurrentTab(1);
        settle();
        assertEquals(Collections.singletonList("Кино Хит HD"), channelNames(list));
        // The HQ search sends the words percent-encoded, with quality=h.
        assertTrue(server.requests.contains("loltv.example/search?q=кино%20хит&quality=h"));
    }

    @Test
    public void searchLoadsMatchingChannelsAndIgnoresAnEmptyQuery() {
        TvList list = openList().get();
        AlertDialog dialog = null;
        // The empty query comes first. Only one /search request is expected in total, so the empty
        // query sent nothing.
        for (String words : new String[] {"", "кино хит"}) {
            dialog = answer(list, R.id.serchButton, dialog, R.id.editSearch, words);
        }
        assertEquals(1, server.requests.stream().filter(r -> r.contains("/search")).count());
        assertEquals(app.getString(R.string.ctgSearch), title(list));
        assertEquals(Collections.singletonList("Кино Хит"), channelNames(list));
    }

    @Test
    public void adultCategoryAsksThePassword() {
        // With pg18in on and a stored entryPass, the ctg11 button asks for that password.
        preferences.edit().putBoolean("pg18in", true).putString("entryPass", "1234").commit();
        TvList list = openList().get();
        AlertDialog dialog = null;
        for (String password : new String[] {"0000", "1234"}) {
            dialog = answer(list, R.id.ctg11, dialog, R.id.editPass, password);
            if (password.equals("0000")) {
                // A wrong password shows the wrong_pass message and leaves the current category in
                // place.
                assertNotNull(shown(list, app.getString(R.string.wrong_pass)));
                assertEquals("РАЗВЛЕКАТЕЛЬНЫЕ", title(list));
            }
        }
        assertEquals("18+", title(list));
        assertEquals(Collections.singletonList("Night Club"), channelNames(list));
    }

    @Test
    public void channelClicksOpenTheGuideThenPlay() {
        TvList list = openList().get();
        // The first click only opens the guide and a hint; a second click on the same channel is
        // what plays.
        clickChannel(list, 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.epg_layout).getVisibility());
        assertNotNull(shown(list, app.getString(R.string.first_click_message)));
        clickChannel(list, 0);
        // Without the org.acestream.media package installed nothing starts, and a message offers
        // to install it instead.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNotNull(shown(list, app.getString(R.string.install_ace_message)));
        shown(list, app.getString(R.string.install)).performClick();
        assertEquals("market://search?q=pname:org.acestream.media", shadowOf(list).getNextStartedActivity().getDataString());
        // With no store app, the web page of the store.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.acestream.media&hl=ru"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        clickChannel(list, 0);
        shown(list, app.getString(R.string.install)).performClick();
        assertEquals(web.getData(), shadowOf(list).getNextStartedActivity().getData());
        shadowOf(app).checkActivities(false);
        PackageInfo ace = new PackageInfo();
        ace.packageName = "org.acestream.media";
        shadowOf(app.getPackageManager()).installPackage(ace);

        clickChannel(list, 0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals("acestream://" + channel(list, 0).getIdChanal(), play.getDataString());
        assertEquals("org.acestream.media", play.getComponent().getPackageName());

        preferences.edit().putBoolean("proxyOn", true).putBoolean("oneClickPlay", true).commit();
        clickChannel(list, 1);
        play = shadowOf(list).getNextStartedActivity();
        assertEquals("http://127.0.0.1:6878/ace/getstream?id=" + channel(list, 1).getIdChanal() + "&.mp4", play.getDataString());
        assertEquals("video/mp4", play.getType());

        // In ctg3 the first channel plays from a livefiles .acelive URL on the server instead.
        clickCategory(list, R.id.ctg3);
        clickChannel(list, 0);
        assertEquals("http://loltv.example/livefiles/kinohit.acelive", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void guideListsTheProgrammesFromTheOneOnAir() {
        TvList list = openList().get();
        ListView guide = (ListView) list.findViewById(R.id.epgListView);
        clickChannel(list, 0);
        settle();
        // Opening the guide shows the channel's logo and a programme list that starts with the one
        // on air.
        assertNotNull(((ImageView) list.findViewById(R.id.channel_logo)).getDrawable());
        assertOnAirFirst(guide);

        clickChannel(list, 1);
        settle();
        // A channel with no programmes gets a single row carrying the chanal_no_programs text.
        assertEquals(1, guide.getCount());
        assertEquals(app.getString(R.string.chanal_no_programs), ((Map<?, ?>) guide.getItemAtPosition(0)).get("TitleChanal"));

        GridView grid = (GridView) list.findViewById(R.id.chanalList);
        // Selecting another grid item hides the guide.
        grid.getOnItemSelectedListener().onItemSelected(grid, grid.getChildAt(0), 0, 0);
        assertEquals(View.GONE, list.findViewById(R.id.epg_layout).getVisibility());

        clickCategory(list, R.id.ctg2);
        clickChannel(list, 0);
        settle();
        assertOnAirFirst(guide);
        // The ctg2 guide is fetched from the other programme host, with a selectdate parameter, as
        // the last request shows.
        assertTrue(server.requests.get(server.requests.size() - 1)
                .startsWith("tuchkatv.ru/engine/modules/mod_tv/prog_cache.php?selectdate="));
    }

    /**
     * Only the first row carries the ► marker; every other row carries a single space.
     */
    private static void assertOnAirFirst(ListView guide) {
        assertTrue(guide.getCount() > 0);
        for (int i = 0; i < guide.getCount(); i++) {
            assertEquals(i == 0 ? "►" : " ", ((Map<?, ?>) guide.getItemAtPosition(i)).get("OnAir"));
        }
    }

    @Test
    public void backShowsTheExitMessageThenCloses() {
        TvList list = openList().get();
        clickCategory(list, R.id.ctg11);
        // The first back press only shows the exit message and saves the current category under
        // the two start keys.
        list.onBackPressed();
        assertNotNull(shown(list, app.getString(R.string.app_exit_text)));
        assertEquals("religioznye", preferences.getString("startURLCategory", null));
        assertEquals("РЕЛИГИОЗНЫЕ", preferences.getString("startNmaeCategory", null));
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }
}
