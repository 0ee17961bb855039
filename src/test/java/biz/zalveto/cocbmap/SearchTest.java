/*
 * Covers page 4 of the main screen's pager, whose grid lists approved photos, and its search
 * dialog, which filters by town hall level and four type boxes. Each test seeds photos for ann
 * with no votes, then openSearchPage reaches the page, signed in or not. The dialog and the
 * preview are found as DialogFragments by the tags SEARCH and VIEW. search sets the seek bar and
 * toggles only the boxes whose state differs, so choices the dialog remembers do not leak into the
 * next search. The touch helpers send raw down and up events to a grid cell to test the
 * hold-to-preview and the tap that opens the detail.
 */
package biz.zalveto.cocbmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;

import biz.zalveto.cocbmap.activity.DetailActivity;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.fragment.Main.MainFragment;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.util.DataStore;
import biz.zalveto.cocbmap.util.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The search page's grid and the search dialog, from the launcher. */
public class SearchTest extends AppTest {

    /**
     * Every photo starts with zero votes of each kind, so only level, approval and types matter
     * here.
     */
    private static final int[] NO_VOTES = {0, 0, 0};
    /**
     * Set by openSearchPage; the helpers below reach the grid and the dialogs through page.
     */
    private MainActivity main;
    private Fragment page;
    private String ann;

    @Before
    public void seedPoster() throws Exception {
        ann = createUser("ann", "ann@x.org", "secret1", true);
    }

    private String photo(int level, boolean approve, String... types) throws Exception {
        return createPhoto(ann, level, approve, NO_VOTES, types);
    }

    /** From the launcher's "use without login" to the search page, as signed in before or not. */
    private void openSearchPage(boolean signedIn) throws Exception {
        if (signedIn) signIn("ann", "secret1");
        main = openMain(null, null);
        // Tapping the other tab must land on pager page 4, the search page.
        click(main.findViewById(R.id.layout_other));
        assertEquals(4, MainFragment.mPager.getCurrentItem());
        page = MainFragment.fragments.get(4);
    }

    private GridView grid() {
        return page.getView().findViewById(R.id.gdvSearch);
    }

    /** Waits until the grid holds these photos, in any order. */
    private void waitForGrid(String... ids) {
        // Compared as sets, since the grid's order is not under test.
        Set<String> want = new HashSet<>(Arrays.asList(ids));
        waitFor("grid " + want, () -> {
            Set<String> got = new HashSet<>();
            // The adapter check makes the condition simply unmet until the grid has been filled.
            for (int i = 0; grid().getAdapter() != null && i < grid().getCount(); i++) {
                got.add(((PhotoItem) grid().getItemAtPosition(i)).getPhoto().getObjectId());
            }
            // Checking the size as well catches duplicate rows that a set would hide: five rows
            // holding four distinct ids fail.
            return got.size() == grid().getCount() && got.equals(want);
        });
    }

    private DialogFragment shown(String tag) {
        // Returns null once the dialog with that tag is dismissed.
        return (DialogFragment) page.getFragmentManager().findFragmentByTag(tag);
    }

    private Dialog openDialog() {
        click(page.getView().findViewById(R.id.fab_search));
        // Waits for both the fragment and its inflated button, since the dialog's views can appear
        // after the fragment is added.
        waitFor("search dialog", () -> shown("SEARCH") != null && shown("SEARCH").getDialog().findViewById(R.id.btnSearch) != null);
        return shown("SEARCH").getDialog();
    }

    /** Searches the level with just these boxes ticked; the dialog closes. */
    private void search(Dialog d, int level, int... boxes) {
        ((SeekBar) d.findViewById(R.id.seekBar_townHall)).setProgress(level);
        for (int box : new int[]{R.id.chkProtect, R.id.chkWar, R.id.chkFunny, R.id.chkOther}) {
            boolean tick = false;
            // A box is ticked only if it is listed in boxes.
            for (int b : boxes) tick |= b == box;
            // performClick toggles the box, so only boxes in the wrong state are clicked; the
            // dialog reopens with the last search's choices.
            if (((CheckBox) d.findViewById(box)).isChecked() != tick) d.findViewById(box).performClick();
        }
        click(d.findViewById(R.id.btnSearch));
        waitFor("dialog closed", () -> shown("SEARCH") == null);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x, y with no meta state, whose down time equals its event
        // time.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private void touch(int action, View cell) {
        // Touches five pixels inside the cell's top-left corner, in grid coordinates, so the grid
        // maps the touch to that cell.
        grid().dispatchTouchEvent(event(action, cell.getX() + 5, cell.getY() + 5));
    }

    private static boolean pagerTakesSwipe() {
        // True if the main pager accepts a touch down, that is, a swipe could start; the preview
        // must block this.
        return MainFragment.mPager.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
    }

    @Test
    public void guestPageListsLoadsMorePreviewsAndOpens() throws Exception {
        // 21 approved war photos spread over levels 1 to 11, plus one unapproved photo at level 3.
        for (int i = 0; i < 21; i++) photo(1 + i % 11, true, "TypeWar");
        photo(3, false, "TypeWar");
        // A saved level of 3, which a guest's page must ignore.
        new MySharedPreferences(RuntimeEnvironment.getApplication()).putLevel(3);
        openSearchPage(false);
        // A guest's page ignores the saved search: every approved photo, 20 first.
        waitFor("20 photos", () -> grid().getAdapter() != null && grid().getCount() == 20);
        // Scrolling to row 19, the last of the first 20, brings up Load more.
        grid().setSelection(19);
        settle();
        View more = page.getView().findViewById(R.id.btnLoadMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        click(more);
        waitFor("21 photos", () -> grid().getCount() == 21);

        grid().setSelection(0);
        settle();
        View cell = grid().getChildAt(0);
        PhotoItem first = (PhotoItem) grid().getItemAtPosition(0);
        // Holding a press on the first cell opens a preview of that photo and stops the pager
        // taking swipes until release.
        touch(MotionEvent.ACTION_DOWN, cell);
        waitFor("preview", () -> shown("VIEW") != null && shown("VIEW").getDialog().findViewById(R.id.tvName) != null);
        Dialog preview = shown("VIEW").getDialog();
        assertFalse(pagerTakesSwipe());
        assertEquals("ann", dialogText(preview, R.id.tvName));
        assertEquals(first.getDescription(), dialogText(preview, R.id.tvDescription));
        touch(MotionEvent.ACTION_UP, cell);
        waitFor("preview closed", () -> shown("VIEW") == null);
        assertTrue(pagerTakesSwipe());

        // A quick down and up counts as a tap: it opens the detail with that very PhotoItem in
        // DataStore.SEND_ITEM.
        touch(MotionEvent.ACTION_DOWN, cell);
        touch(MotionEvent.ACTION_UP, cell);
        waitForStarted(main, DetailActivity.class);
        assertSame(first, DataStore.SEND_ITEM);

        // For a guest, the search button asks for login rather than opening the dialog.
        click(page.getView().findViewById(R.id.fab_search));
        waitForDialog("Login Required");
    }

    @Test
    public void dialogSearchesTheLevelAndBoxesAndRemembersThem() throws Exception {
        // Only one approved level-7 photo has TypeOther; neither the unapproved one nor the
        // level-5 one may match.
        String other = photo(7, true, "TypeOther");
        photo(7, true, "TypeFunny");
        photo(7, true, "TypeWar");
        photo(7, false, "TypeOther");
        photo(5, true, "TypeOther");
        openSearchPage(true);
        Dialog d = openDialog();
        // While the level is still 0, a search is refused with an error.
        assertEquals("TownHall #0", dialogText(d, R.id.tvTownHall));
        click(d.findViewById(R.id.btnSearch));
        waitForError("Please Seek TownHall Level.");

        // Searching closes the dialog and stores the choice, so reopening it shows level 7 with
        // only the other box ticked.
        search(d, 7, R.id.chkOther);
        waitForGrid(other);
        d = openDialog();
        SeekBar bar = d.findViewById(R.id.seekBar_townHall);
        assertEquals(7, bar.getProgress());
        assertEquals("TownHall #7", dialogText(d, R.id.tvTownHall));
        assertTrue(((CheckBox) d.findViewById(R.id.chkOther)).isChecked());
        assertFalse(((CheckBox) d.findViewById(R.id.chkWar)).isChecked());
        // The stand-in seek bar reports a programmatic change to the dialog's listener too.
        bar.setProgress(4);
        assertEquals("TownHall #4", dialogText(d, R.id.tvTownHall));
        // Cancelling after moving the bar to 4 leaves the stored level at 7.
        click(d.findViewById(R.id.btnCancel));
        waitFor("dialog closed", () -> shown("SEARCH") == null);
        assertEquals(7, new MySharedPreferences(main).getLevel());
    }

    @Test
    public void eachBoxNarrowsByItsOwnColumn() throws Exception {
        // Five approved level-6 photos: one per type, plus rw with two types. The unapproved photo
        // and the level-5 photo never match.
        String r = photo(6, true, "TypeResource"), w = photo(6, true, "TypeWar"), f = photo(6, true, "TypeFunny");
        String o = photo(6, true, "TypeOther"), rw = photo(6, true, "TypeResource", "TypeWar");
        photo(6, false, "TypeOther");
        photo(5, true, "TypeOther");
        openSearchPage(true);
        // With no box ticked, every approved level-6 photo is returned.
        search(openDialog(), 6);
        waitForGrid(r, w, f, o, rw);
        // chkProtect selects photos of TypeResource, so rw is included.
        search(openDialog(), 6, R.id.chkProtect);
        waitForGrid(r, rw);
        search(openDialog(), 6, R.id.chkWar);
        waitForGrid(w, rw);
        search(openDialog(), 6, R.id.chkFunny);
        waitForGrid(f);
        search(openDialog(), 6, R.id.chkOther);
        waitForGrid(o);
        // Two boxes together narrow the result to photos with both types rather than either: only
        // rw remains.
        search(openDialog(), 6, R.id.chkProtect, R.id.chkWar);
        waitForGrid(rw);
    }

    @Test
    public void signedInPageShowsTheSavedSearch() throws Exception {
        // Only this photo is approved, at level 9, and has both the war and the other type.
        String both = photo(9, true, "TypeWar", "TypeOther");
        photo(9, true, "TypeOther");
        photo(9, false, "TypeWar", "TypeOther");
        photo(4, true, "TypeWar", "TypeOther");
        MySharedPreferences saved = new MySharedPreferences(RuntimeEnvironment.getApplication());
        // Level 9 with war and other saved as an earlier search; the signed-in page applies it
        // when it opens.
        saved.putLevel(9);
        saved.putWar(true);
        saved.putOther(true);
        openSearchPage(true);
        waitForGrid(both);
    }
}
