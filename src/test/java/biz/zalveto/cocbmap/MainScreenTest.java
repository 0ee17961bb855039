/*
 * Drives the main screen under Robolectric against backend records made through the inherited REST
 * helper. A fresh user, ann, is created before each test. seed gives her approved photos, each
 * with one vote record, so the order of the feed and the top lists can be checked against known
 * counts. The static helpers find lists inside MainFragment.fragments, read which resource a tab
 * icon was built from, and pick drawer items. open selects an item through
 * onNavigationItemSelected and then settles, so the fragment swap has run before the container is
 * read.
 */
package biz.zalveto.cocbmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.zalveto.cocbmap.activity.DetailActivity;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.activity.SignInUpActivity;
import biz.zalveto.cocbmap.ads.InterstitialAdCustom;
import biz.zalveto.cocbmap.fragment.FavoriteFragment;
import biz.zalveto.cocbmap.fragment.InfoFragment;
import biz.zalveto.cocbmap.fragment.Main.MainFragment;
import biz.zalveto.cocbmap.fragment.MyPhotoFragment;
import biz.zalveto.cocbmap.fragment.SettingFragment;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.object.UserItem;
import biz.zalveto.cocbmap.util.DataStore;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The main screen: pages and menu, news feed, top lists, info, logout and the interstitial ad. */
public class MainScreenTest extends AppTest {

    /**
     * Object id of the user created in createAnn; seed points every photo and vote at it.
     */
    String ann;

    @Before
    public void createAnn() throws Exception {
        ann = createUser("ann", "ann@x.org", "secret1", true);
    }

    MainActivity guest() {
        // openMain gets no credentials, so a session left by an earlier signIn in the same test
        // still applies, as pagesWhoseQueriesFailLoadNothing relies on.
        return openMain(null, null);
    }

    MainActivity member() {
        // Signs in with the email and password given to createUser, so the pages that need a user
        // load their data.
        return openMain("ann@x.org", "secret1");
    }

    /** Approved photos of ann, levels 1..n, votes i, n+1-i, 5i mod n+1 (n=21: tops 21, 1, 13). */
    String[] seed(int n) throws Exception {
        // Index 0 stays null so that ids[i] is the photo with Level i, and callers index by level.
        String[] ids = new String[n + 1];
        for (int i = 1; i <= n; i++) {
            ids[i] = rest("POST", "/classes/Photo", new JSONObject().put("Level", i).put("Approve", true)
                    .put("UserId", pointer("_User", ann))).getString("objectId");
            // ResourceCount rises with i, WarCount falls and FunnyCount scatters. With n = 21, 5 *
            // 13 = 65 and 65 % 22 = 21; since 5 and 22 share no factor, photo 13 is the only one
            // with FunnyCount 21.
            rest("POST", "/classes/Vote", new JSONObject().put("photoId", pointer("Photo", ids[i])).put("UserId", pointer("_User", ann))
                    .put("ResourceCount", i).put("WarCount", n + 1 - i).put("FunnyCount", 5 * i % (n + 1)));
        }
        return ids;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the page's list has an adapter and at least one laid-out row, so callers can
     * read getChildAt(0) at once; a page that loads nothing leaves this wait unmet.
     */
    static ListView list(int page, int id) {
        ListView list = MainFragment.fragments.get(page).getView().findViewById(id);
        waitFor("page " + page, () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    static int icon(MainActivity main, int id) {
        // Reads, through the Robolectric shadow, the resource id the current drawable was created
        // from, so tests can compare it with R.drawable constants.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static MenuItem item(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * Returns whatever fragment sits in main_container once the selection and its transaction have
     * run.
     */
    static Fragment open(MainActivity main, int id) {
        main.onNavigationItemSelected(item(main, id));
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static void confirm() {
        // Presses the confirm button of the most recent dialog, found by the SweetAlert library's
        // id, to accept a Login or Logout prompt.
        click(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
    }

    @Test
    public void pagesFollowTheBarAndTheMenuOpensEachScreen() throws Exception {
        // Two seeded photos, with photo 1 favorited by ann, so the drawer should read 2 photos and
        // 1 favorite.
        rest("POST", "/classes/Favorite", new JSONObject().put("photo", pointer("Photo", seed(2)[1])).put("userId", pointer("_User", ann)));
        MainActivity main = member();
        // The drawer titles fill in only after the counts load. Only the photo title is awaited;
        // the favorite title is then expected to be ready too.
        waitFor("the counts", () -> main.getString(R.string.menu_photo, 2).contentEquals(item(main, R.id.nav_photo).getTitle()));
        assertEquals(main.getString(R.string.menu_favorite, 1), item(main, R.id.nav_favorite).getTitle().toString());

        // Tapping the war tab moves the pager to page 2 and gives the war icon the app colour.
        click(main.findViewById(R.id.layout_war));
        assertEquals(2, MainFragment.mPager.getCurrentItem());
        assertEquals(R.drawable.m_war_appcolor, icon(main, R.id.ic_war));
        // Setting the pager directly must swap the icons as well: other takes the app colour and
        // war goes back to gray.
        MainFragment.mPager.setCurrentItem(4);
        settle();
        assertEquals(R.drawable.m_other_appcolor, icon(main, R.id.ic_other));
        assertEquals(R.drawable.m_war_gray, icon(main, R.id.ic_war));
        // The floating progress circle is hidden away from the news feed and shows again when the
        // feed tab is tapped.
        assertEquals(View.GONE, MainActivity.fabProgressCircle.getVisibility());
        click(main.findViewById(R.id.layout_newFeed));
        assertEquals(View.VISIBLE, MainActivity.fabProgressCircle.getVisibility());

        assertTrue(open(main, R.id.nav_favorite) instanceof FavoriteFragment);
        assertTrue(open(main, R.id.nav_photo) instanceof MyPhotoFragment);
        assertTrue(open(main, R.id.nav_setting) instanceof SettingFragment);
        assertTrue(open(main, R.id.nav_info) instanceof InfoFragment);
        // For a member the last drawer item reads Logout, and choosing it asks for confirmation
        // instead of signing out at once.
        assertEquals(main.getString(R.string.logout), item(main, R.id.nav_login).getTitle().toString());
        open(main, R.id.nav_login);
        waitForDialog("Logout");
    }

    @Test
    public void newsFeedShowsApprovedPhotosTwentyAtATimeAndOpensTheDetail() throws Exception {
        // 21 approved photos plus one unapproved photo at level 30, which must never appear.
        String[] ids = seed(21);
        rest("POST", "/classes/Photo", new JSONObject().put("Level", 30).put("Approve", false).put("UserId", pointer("_User", ann)));
        // After the edit the expected order is last update first: photo 1, then photos 21 down to
        // 3. That fills 20 rows and leaves photo 2 for the next page.
        rest("PUT", "/classes/Photo/" + ids[1], new JSONObject().put("Description", "edited"));
        MainActivity main = guest();
        ListView feed = list(0, R.id.lstViewNewFeed);
        // The first load is capped at 20 of the 21 approved photos.
        assertEquals(20, feed.getAdapter().getCount());
        View first = feed.getChildAt(0);
        assertEquals("ann", text(first, R.id.tvName));
        assertEquals("ann clan", text(first, R.id.tvClanName));
        assertEquals("Town Hall Level : #1", text(first, R.id.tvTownHall));
        assertEquals("Town Hall Level : #21", text(feed.getChildAt(1), R.id.tvTownHall));
        // Tapping a row starts DetailActivity and leaves the tapped item in DataStore.SEND_ITEM.
        click(first);
        waitForStarted(main, DetailActivity.class);
        assertEquals(ids[1], DataStore.SEND_ITEM.getPhoto().getObjectId());

        View more = main.findViewById(R.id.btnLoadMore);
        // Scrolling to row 19, the last of the 20, is what brings up the Load more button.
        feed.setSelection(19);
        waitFor("Load more", () -> more.getVisibility() == View.VISIBLE);
        click(more);
        waitFor("the next page", () -> feed.getAdapter().getCount() == 21);
        // The single extra row is photo 2, the one approved photo left off the first page.
        assertEquals(2, ((PhotoItem) feed.getAdapter().getItem(20)).getLevel());
    }

    @Test
    public void topListsShowTheTwentyMostVotedOfEachKind() throws Exception {
        String[] ids = seed(21);
        member();
        // Expected winners for pages 1 to 3 (resource, war, funny): photo 21 has ResourceCount 21,
        // photo 1 has WarCount 21 and photo 13 has FunnyCount 21.
        int[] top = {21, 1, 13};
        for (int page = 1; page <= 3; page++) {
            // All three top pages use the same list id, each inside its own page view.
            ListView list = list(page, R.id.listViewTopResource);
            assertEquals(20, list.getAdapter().getCount());
            assertEquals(ids[top[page - 1]], ((PhotoItem) list.getAdapter().getItem(0)).getPhoto().getObjectId());
            View row = list.getChildAt(0);
            // tvCount shows the top photo's count of that page's kind, which the seeding makes 21
            // on every page.
            assertEquals("21", text(row, R.id.tvCount));
            assertEquals("ann", text(row, R.id.tvName));
        }
    }

    @Test
    public void pagesWhoseQueriesFailLoadNothing() throws Exception {
        // A local sign-in followed by purging every session on the server leaves a session token
        // the backend rejects, so the pages' queries fail.
        signIn("ann", "secret1");
        rest("DELETE", "/purge/_Session", null); // signed out elsewhere
        guest();
        // Page 0 is the feed and page 3 a top list. Even after a failed query, each must get an
        // empty adapter.
        for (int page : new int[]{0, 3}) {
            ListView list = MainFragment.fragments.get(page).getView().findViewById(page == 0 ? R.id.lstViewNewFeed : R.id.listViewTopResource);
            waitFor("page " + page, () -> list.getAdapter() != null);
            assertEquals(0, list.getAdapter().getCount());
        }
        // The loading spinners must also close after a failure.
        waitFor("the spinners to close", () -> !loading());
    }

    @Test
    public void aGuestIsAskedToLogIn() {
        MainActivity main = guest();
        assertEquals(main.getString(R.string.login), item(main, R.id.nav_login).getTitle().toString());
        // Page 2, a top list, shows guests a not-logged-in layout whose login button asks for
        // confirmation before going to sign-in.
        View top = MainFragment.fragments.get(2).getView();
        assertEquals(View.VISIBLE, top.findViewById(R.id.layoutNotLogin).getVisibility());
        click(top.findViewById(R.id.btnLogin));
        waitForDialog("Login Required");
        confirm();
        waitForStarted(main, SignInUpActivity.class);

        // A second main screen checks that the drawer's Login item leads to sign-in the same way.
        MainActivity again = guest();
        open(again, R.id.nav_login);
        waitForDialog("Login");
        confirm();
        waitForStarted(again, SignInUpActivity.class);
    }

    @Test
    public void infoStepsThroughSixPages() {
        View info = open(guest(), R.id.nav_info).getView();
        ViewPager pager = info.findViewById(R.id.viewPager);
        View prev = info.findViewById(R.id.btnPrev), next = info.findViewById(R.id.btnNext);
        // Six pages, so next can be pressed five times from page 0; prev starts disabled on the
        // first page.
        assertEquals(6, pager.getAdapter().getCount());
        assertFalse(prev.isEnabled());
        for (int i = 1; i <= 5; i++) {
            click(next);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(prev.isEnabled());
        }
        // On page 5, the last, next is disabled; one prev goes back to page 4 and enables next
        // again.
        assertFalse(next.isEnabled());
        click(prev);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(next.isEnabled());
    }

    @Test
    public void logoutClearsTheUserAndOpensSignIn() {
        MainActivity main = member();
        // Signing in stored the user id in the cocbmap shared preferences, which logout must
        // clear.
        assertNotNull(main.getSharedPreferences("cocbmap", 0).getString("UserId", null));
        open(main, R.id.nav_login);
        waitForDialog("Logout");
        confirm();
        waitForStarted(main, SignInUpActivity.class);
        // Logout must clear three things: the current Parse user, the user held by
        // UserItem.newInstance() and the stored id.
        assertNull(ParseUser.getCurrentUser());
        assertNull(UserItem.newInstance().getParseUser());
        assertNull(main.getSharedPreferences("cocbmap", 0).getString("UserId", null));
    }

    @Test
    public void theAdShowsOnceAndNoMoreAfterAClick() throws Exception {
        InterstitialAdCustom ad = InterstitialAdCustom.newInstance(guest());
        // isShow is private, so it is read through reflection.
        Field shown = InterstitialAdCustom.class.getDeclaredField("isShow");
        shown.setAccessible(true);
        assertTrue(shown.getBoolean(ad));
        // Closing the ad without any click and asking again leaves the flag set.
        ad.onAdClosed();
        ad.showAd();
        assertTrue(shown.getBoolean(ad));
        // Once the user has left the app through the ad, a close followed by showAd clears the
        // flag, so the ad is not shown again.
        ad.onAdLeftApplication();
        ad.onAdClosed();
        ad.showAd();
        assertFalse(shown.getBoolean(ad));
    }
}
