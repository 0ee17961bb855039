/*
 * Drives DetailActivity through the real app against the local Parse Server. Each test seeds a
 * poster's photo with a Vote row of 5 resource, 3 war and 1 funny, then signs in as tom or enters
 * as a guest and taps the first row of a list. It then checks the counts, icons and heart on
 * screen against the Vote and Favorite rows read back with the master key.
 */
package biz.zalveto.cocbmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import biz.zalveto.cocbmap.activity.DetailActivity;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.util.DataStore;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The detail with its votes, and favorites. */
public class DetailTest extends AppTest {

    /**
     * Set by start, then used by vote() and by the server-side checks.
     */
    private String userId, photoId;
    private MainActivity main;

    /** A poster's photo (a favorite of tom or not); the app from its launcher, signed in through the login form or as a guest. */
    private void start(boolean member, boolean favorite) throws Exception {
        // Level 9, approved and tagged TypeWar, with counts of resource 5, war 3 and funny 1.
        photoId = createPhoto(createUser("poster", "poster@x.com", "secret1", true), 9, true, new int[]{5, 3, 1}, "TypeWar");
        userId = createUser("tom", "tom@x.com", "secret1", true);
        // A Favorite row made before sign-in is loaded into UserItem when the main screen starts.
        if (favorite) {
            rest("POST", "/classes/Favorite", new JSONObject().put("photo", pointer("Photo", photoId))
                    .put("userId", pointer("_User", userId)));
        }
        // A null email taps "use without login", so the test runs as a guest.
        main = openMain(member ? "tom@x.com" : null, "secret1");
    }

    /** A row tap in the given list, then the detail it starts. */
    private DetailActivity open(int listId) {
        AdapterView<?> list = main.findViewById(listId);
        // The list fills from the server asynchronously, so the tap waits for its first row.
        waitFor("a row", () -> list.getChildCount() > 0);
        click(list.getChildAt(0));
        // Robolectric only records the started intent, so the detail is built from the intent that
        // main fired.
        return launch(Robolectric.buildActivity(DetailActivity.class, waitForStarted(main, DetailActivity.class)));
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int icon(DetailActivity detail, int id) {
        // The drawable's source resource id tells which icon state is showing.
        return shadowOf(((ImageView) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private JSONObject vote() throws Exception {
        // The photo's only Vote row, the one createPhoto made.
        return find("Vote", new JSONObject().put("photoId", pointer("Photo", photoId))).getJSONObject(0);
    }

    private MenuItem favorites() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_favorite);
    }

    private String favoriteTitle() {
        return favorites().getTitle().toString();
    }

    @Test
    public void detailShowsThePhotoAndSavesEachVote() throws Exception {
        start(true, false);
        DetailActivity detail = open(R.id.lstViewNewFeed);
        waitFor("the votes", () -> text(detail, R.id.tvProtect).equals("5"));
        assertEquals("3", text(detail, R.id.tvWar));
        assertEquals("1", text(detail, R.id.tvFunny));
        waitFor("the photo", () -> ((SubsamplingScaleImageView) detail.findViewById(R.id.imgTownHall)).hasImage());

        // Each first tap adds one: resource goes from 5 to 6, war from 3 to 4 and funny from 1 to
        // 2.
        click(detail.findViewById(R.id.layoutProtect));
        waitFor("resource 6", () -> text(detail, R.id.tvProtect).equals("6"));
        click(detail.findViewById(R.id.layoutWar));
        waitFor("war 4", () -> text(detail, R.id.tvWar).equals("4"));
        click(detail.findViewById(R.id.layoutFunny));
        waitFor("funny 2", () -> text(detail, R.id.tvFunny).equals("2"));
        JSONObject vote = vote();
        for (String kind : new String[]{"Resource", "War", "Funny"}) {
            // Each kind's voter array holds tom's objectId.
            assertEquals(userId, vote.getJSONArray(kind).getString(0));
        }
        assertEquals(6, vote.getInt("ResourceCount"));
        assertEquals(4, vote.getInt("WarCount"));
        assertEquals(2, vote.getInt("FunnyCount"));

        click(detail.findViewById(R.id.tvDone));
        assertTrue(detail.isFinishing());
        assertNull(DataStore.SEND_ITEM);
        // After reopening, the counts come from the saved row, and the app-colored icons mark
        // tom's votes.
        DetailActivity again = open(R.id.lstViewNewFeed);
        waitFor("the votes", () -> text(again, R.id.tvProtect).equals("6"));
        assertEquals(R.drawable.m_protect_appcolor, icon(again, R.id.imgProtect));
        assertEquals(R.drawable.m_war_appcolor, icon(again, R.id.imgWar));
        assertEquals(R.drawable.m_funny_appcolor, icon(again, R.id.imgFunny));
    }

    @Test
    public void aSecondTapTakesTheVoteBackAndLeavesTheOtherKinds() throws Exception {
        start(true, false);
        DetailActivity detail = open(R.id.lstViewNewFeed);
        click(detail.findViewById(R.id.layoutWar));
        waitFor("war 4", () -> text(detail, R.id.tvWar).equals("4"));
        click(detail.findViewById(R.id.layoutProtect));
        waitFor("resource 6", () -> text(detail, R.id.tvProtect).equals("6"));
        // The second tap on resource undoes only that vote, taking it from 6 back to 5 and
        // removing tom from its voter array, while war keeps him.
        click(detail.findViewById(R.id.layoutProtect));
        waitFor("resource 5", () -> text(detail, R.id.tvProtect).equals("5"));

        assertEquals(R.drawable.m_protect_gray, icon(detail, R.id.imgProtect));
        assertEquals(R.drawable.m_war_appcolor, icon(detail, R.id.imgWar));
        assertEquals(R.drawable.m_funny_gray, icon(detail, R.id.imgFunny));
        JSONObject vote = vote();
        assertEquals(0, vote.getJSONArray("Resource").length());
        assertEquals(5, vote.getInt("ResourceCount"));
        assertEquals(userId, vote.getJSONArray("War").getString(0));
        assertEquals(4, vote.getInt("WarCount"));
        assertEquals(0, vote.getJSONArray("Funny").length());
    }

    @Test
    public void failedReadsAndSavesChangeNothing() throws Exception {
        start(true, false);
        // Leaves the Vote row readable by all but writable only with the master key, so tom's vote
        // save fails.
        rest("PUT", "/classes/Vote/" + vote().getString("objectId"), new JSONObject().put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
        DetailActivity detail = open(R.id.lstViewNewFeed);
        click(detail.findViewById(R.id.layoutProtect));
        waitForError("Object not found.");
        // After the failed save, the count and the gray icon stay as they were.
        assertEquals("5", text(detail, R.id.tvProtect));
        assertEquals(R.drawable.m_protect_gray, icon(detail, R.id.imgProtect));

        // Purging the sessions invalidates tom's token, so the favorite save is refused and the
        // heart and the menu count keep their old state.
        rest("DELETE", "/purge/_Session", null); // signed out elsewhere
        click(detail.findViewById(R.id.imgFavorite));
        waitForError("Invalid session token");
        assertEquals(R.drawable.favorite_n_, icon(detail, R.id.imgFavorite));
        assertEquals(main.getString(R.string.menu_favorite, 0), favoriteTitle());
        click(detail.findViewById(R.id.tvDone));
        DetailActivity again = open(R.id.lstViewNewFeed); // its vote can't be read now
        waitFor("the photo", () -> ((SubsamplingScaleImageView) again.findViewById(R.id.imgTownHall)).hasImage());
    }

    @Test
    public void aGuestGetsTheLoginDialogAndBackCloses() throws Exception {
        start(false, false);
        DetailActivity detail = open(R.id.lstViewNewFeed);
        waitFor("the votes", () -> text(detail, R.id.tvWar).equals("3"));
        // A guest's tap on a vote or on the heart only opens the login dialog, and the server
        // count stays at 3.
        for (int id : new int[]{R.id.layoutWar, R.id.imgFavorite}) {
            click(detail.findViewById(id));
            assertEquals("Login Required", dialogTitle());
        }
        assertEquals("3", text(detail, R.id.tvWar));
        assertEquals(3, vote().getInt("WarCount"));

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Back clears the handed-over photo just as the done button does.
        assertNull(DataStore.SEND_ITEM);
    }

    @Test
    public void theHeartKeepsFavoritesListedInTheMenuAndTheirScreen() throws Exception {
        start(true, false);
        DetailActivity detail = open(R.id.lstViewNewFeed);
        click(detail.findViewById(R.id.imgFavorite));
        waitFor("a favorite", () -> icon(detail, R.id.imgFavorite) == R.drawable.favorite_n_red);
        JSONObject mine = new JSONObject().put("userId", pointer("_User", userId));
        assertEquals(photoId, find("Favorite", mine).getJSONObject(0).getJSONObject("photo").getString("objectId"));
        // The menu title already counts the new favorite.
        assertEquals(main.getString(R.string.menu_favorite, 1), favoriteTitle());
        click(detail.findViewById(R.id.tvDone));

        // Opens the favorites screen as a drawer tap would; settle runs the fragment transaction.
        main.onNavigationItemSelected(favorites());
        settle();
        DetailActivity fromFavorites = open(R.id.lstViewFavorite);
        assertEquals(photoId, DataStore.SEND_ITEM.getPhoto().getObjectId());
        assertEquals(R.drawable.favorite_n_red, icon(fromFavorites, R.id.imgFavorite));
        click(fromFavorites.findViewById(R.id.tvDone));

        AdapterView<?> grid = main.findViewById(R.id.lstViewFavorite);
        // The heart in the grid row removes the favorite there, emptying the grid, the server rows
        // and the menu count.
        click(grid.getChildAt(0).findViewById(R.id.imgFavorite));
        waitFor("no favorite", () -> grid.getAdapter().getCount() == 0);
        assertEquals(0, find("Favorite", mine).length());
        assertEquals(main.getString(R.string.menu_favorite, 0), favoriteTitle());
    }

    @Test
    public void aFavoriteGoneFromTheServerShowsTheError() throws Exception {
        start(true, true);
        main.onNavigationItemSelected(favorites());
        settle();
        AdapterView<?> grid = main.findViewById(R.id.lstViewFavorite);
        waitFor("a favorite", () -> grid.getChildCount() > 0);
        // The server loses the Favorite row while the grid still lists it.
        rest("DELETE", "/purge/Favorite", null);
        click(grid.getChildAt(0).findViewById(R.id.imgFavorite));
        DetailActivity detail = open(R.id.lstViewFavorite);
        click(detail.findViewById(R.id.imgFavorite));
        // The detail's delete finds no row, so the heart stays red and the grid keeps its one
        // item.
        waitForError("no results found for query");
        assertEquals(R.drawable.favorite_n_red, icon(detail, R.id.imgFavorite));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void theHeartOnAFavoriteRemovesIt() throws Exception {
        start(true, true);
        DetailActivity detail = open(R.id.lstViewNewFeed);
        // The seeded favorite makes the heart red from the start.
        assertEquals(R.drawable.favorite_n_red, icon(detail, R.id.imgFavorite));
        click(detail.findViewById(R.id.imgFavorite));
        waitFor("not a favorite", () -> icon(detail, R.id.imgFavorite) == R.drawable.favorite_n_);
        // An empty where matches every Favorite row, so none is left at all.
        assertEquals(0, find("Favorite", new JSONObject()).length());
        assertEquals(main.getString(R.string.menu_favorite, 0), favoriteTitle());
    }
}
