/*
 * Sets up the main screen: a drawer whose items swap menu screens into main_container over
 * MainFragment, a login or logout entry chosen by whether a Parse user is signed in, and item
 * titles that carry counts. The favorite count comes from UserItem at once. The photo count starts
 * at 0 and is replaced when a background count query on Photo answers. Other screens update the
 * counts through the static refreshFavorite and refreshPhoto, which write through the
 * navigationView kept from the last onCreate.
 */
package biz.zalveto.cocbmap.activity;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.ads.InterstitialAdCustom;
import biz.zalveto.cocbmap.fragment.FavoriteFragment;
import biz.zalveto.cocbmap.fragment.InfoFragment;
import biz.zalveto.cocbmap.fragment.Main.MainFragment;
import biz.zalveto.cocbmap.fragment.MyPhotoFragment;
import biz.zalveto.cocbmap.fragment.SettingFragment;
import biz.zalveto.cocbmap.object.UserItem;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * The main screen: MainFragment's pages, with a drawer menu that opens the user's screens and
 * shows the favorite and own-photo counts. The progress ring turns until the first pages load.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The page MainFragment shows, and the ring that its pages hide once loaded.
     */
    public static int FRAGMENT_MAIN_AT = 0;
    public static FABProgressCircle fabProgressCircle;
    /**
     * Static so the count refreshers can be called without the activity; it stays null until the
     * first onCreate, and a refresh before that does nothing.
     */
    private static NavigationView navigationView;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fabProgressCircle = findViewById(R.id.fabProgressCircle);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Matches the toggle's icon to the drawer's current open or closed state, which is needed
        // once the toggle is attached.
        drawerToggle.syncState();

        ParseUser user = ParseUser.getCurrentUser();
        // A signed-in user sees logout and a guest sees login; either way a tap goes to
        // showLogoutDialog.
        navigationView.getMenu().findItem(R.id.nav_login).setTitle(user == null ? R.string.login : R.string.logout);
        // newInstance builds a fresh UserItem when the signed-in user has changed, and that loads
        // the favorites before this size is read.
        refreshFavorite(UserItem.newInstance().getListFavoriteId().size());
        refreshPhoto(0);
        if (user != null) {
            // Counts the Photo rows whose UserId points at this user; if the count fails, the
            // title keeps the 0 set just above.
            ParseQuery.getQuery("Photo").whereEqualTo("UserId", user).countInBackground(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    if (e == null) refreshPhoto(count);
                }
            });
        }

        // After recreation the fragment manager restores the fragments itself; replacing here
        // would put a new MainFragment over the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, MainFragment.newInstance()).commit();
        }
        // The ring is made at the first layout, so it is turned on after that.
        fabProgressCircle.post(new Runnable() {
            @Override
            public void run() {
                fabProgressCircle.show();
            }
        });
        InterstitialAdCustom.newInstance(this).showAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button and opens or closes the drawer; any other item goes on
        // to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.nav_favorite) {
            showFragment(new FavoriteFragment());
        } else if (id == R.id.nav_photo) {
            showFragment(new MyPhotoFragment());
        } else if (id == R.id.nav_setting) {
            showFragment(SettingFragment.newInstance());
        } else if (id == R.id.nav_info) {
            showFragment(new InfoFragment());
        } else if (id == R.id.nav_login) {
            showLogoutDialog();
        }
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    /**
     * Puts a menu screen over the pages; back returns to them.
     */
    private void showFragment(Fragment fragment) {
        // Each tap adds another back-stack entry, so after Favorite and then Setting it takes two
        // presses of back to reach the pages.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment).addToBackStack(null).commit();
    }

    public static void refreshFavorite(int count) {
        setCount(R.id.nav_favorite, R.string.menu_favorite, count);
    }

    public static void refreshPhoto(int count) {
        setCount(R.id.nav_photo, R.string.menu_photo, count);
    }

    /**
     * Fills the count into the title's format string, so refreshFavorite(3) gives the
     * menu_favorite text formatted with 3.
     */
    private static void setCount(int itemId, int titleId, int count) {
        if (navigationView != null) {
            navigationView.getMenu().findItem(itemId).setTitle(navigationView.getContext().getString(titleId, count));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the interstitial instance before the activity goes away.
        InterstitialAdCustom.removeInstance();
        super.onDestroy();
    }
}
