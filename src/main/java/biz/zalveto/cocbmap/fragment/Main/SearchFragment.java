/*
 * Shows approved photos from Parse in a grid, 20 per page, with the most recently updated first.
 * When a user is logged in, the query is narrowed by the level and type choices saved in
 * MySharedPreferences. The fab opens a SearchDialog, or the login dialog when no user is logged
 * in, and the dialog's result replaces the grid's list. A tap opens DetailActivity with the photo.
 * A long press shows a preview dialog and locks pager swiping until the finger lifts. A Load More
 * button, shown at the bottom by the scroll listener, appends the next page after the current
 * items.
 */
package biz.zalveto.cocbmap.fragment.Main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.DetailActivity;
import biz.zalveto.cocbmap.adapter.SearchAdapter;
import biz.zalveto.cocbmap.dialog.DialogListener;
import biz.zalveto.cocbmap.dialog.SearchDialog;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.util.DataStore;
import biz.zalveto.cocbmap.util.MySharedPreferences;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {

    private FloatingActionButton fab_search;

    private MySharedPreferences preferences;
    private SearchAdapter adapter;
    private GridView gdvSearch;
    private List<PhotoItem> items;
    /**
     * True from a long press until the finger lifts; onTouch uses it to end the preview.
     */
    private boolean isTouchGdv = false;

    /**
     * Kept so onTouch can dismiss the preview it opened.
     */
    private SearchDialog dialogViewPhoto;
    private Button btnLoadMore;
    /**
     * Set when the bottom is reached and the button shows; only the scroll-up branch clears it.
     */
    private boolean isLoading = false;
    private boolean isScrollingUp = false;
    private int mLastFirstVisibleItem;
    private int itemSelect = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        initView(rootView);
        preferences = new MySharedPreferences(getActivity());
        initEvent();
        // Must come after preferences is created, because the query reads the saved filters.
        getLoadMoreFromParse();
        return rootView;
    }

    private void initView(View rootView) {

        gdvSearch = rootView.findViewById(R.id.gdvSearch);
        fab_search = rootView.findViewById(R.id.fab_search);
        btnLoadMore = rootView.findViewById(R.id.btnLoadMore);

    }

    private void initEvent() {

        fab_search.setOnClickListener(onClickListener);
        btnLoadMore.setOnClickListener(onClickListener);

        gdvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), DetailActivity.class);
                // The photo is handed over through the static DataStore.SEND_ITEM, not through
                // intent extras.
                DataStore.SEND_ITEM = items.get(position);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 20);
            }
        });

        gdvSearch.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Preview mode: a photo is set and no listener is set, so it only displays the
                // item.
                dialogViewPhoto = new SearchDialog();
                dialogViewPhoto.setPhotoItem(items.get(position));
                dialogViewPhoto.show(getFragmentManager(), "VIEW");
                // Stops the pager from changing tabs while the finger is still down on the
                // preview.
                MainFragment.mPager.setSwipeable(false);
                isTouchGdv = true;
                Log.d("click", "Click Long");
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        gdvSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting the finger after a long press closes the preview and unlocks swiping.
                // Returning false lets the grid handle every touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP && isTouchGdv) {
                    MainFragment.mPager.setSwipeable(true);
                    isTouchGdv = false;
                    dialogViewPhoto.dismiss();
                }
                return false;
            }
        });

        gdvSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Same logic as a list: ignore events until data exists; show the button at the
                // bottom; hide it once on the first upward scroll.
                if (gdvSearch.getAdapter() == null || gdvSearch.getAdapter().getCount() == 0)
                    return;

                // last visible item.
                int n = firstVisibleItem + visibleItemCount;
                // Example: first 16 + 4 visible = 20 ≥ 20 total shows the button.
                if (n >= totalItemCount && !isLoading) {
                    isLoading = true;
                    isScrollingUp = false;
                    hideButton(false);

                    Log.d("Lastt", "last:" + totalItemCount + " n " + n);

                } else {
                    final int currentFirstVisibleItem = view.getFirstVisiblePosition();


                    if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        Log.i("Lastt", "scrolling up...");

                        if (!isScrollingUp) {
                            hideButton(true);

                            isScrollingUp = true;
                            isLoading = false;
                            return;
                        }
                    }

                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }
        });
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any click that is not the fab is treated as Load More; btnLoadMore is the only other
            // view wired to this listener.
            if (v.getId() == fab_search.getId()) {

                // Searching requires a logged-in Parse user.
                if (ParseUser.getCurrentUser() == null)
                    showLoginDialog();
                else
                    showDialogSearch();
            } else {
                getLoadMoreFromParse();
            }
        }
    };

    private void setAdapter(List<PhotoItem> items) {

        // A new adapter over the whole list, which resets the grid to the top.
        adapter = new SearchAdapter(getActivity(), R.layout.item_search, items);
        gdvSearch.setAdapter(adapter);

        hideLoadingDialog();
        Log.d("Listtt", "size:" + items.size());

    }

    public void showDialogSearch() {

        SearchDialog dialog = new SearchDialog();
        dialog.setListener(onListener);
        // A null photo item, unlike the long-press preview, which sets one.
        dialog.setPhotoItem(null);
        dialog.show(getFragmentManager(), "SEARCH");
    }

    /**
     * The dialog's result replaces the list entirely. The object is cast without a check to
     * List<PhotoItem>, and a later Load More skips by the new count.
     */
    DialogListener onListener = new DialogListener() {
        @Override
        public void onReturn(Object object) {

            Log.d("Listtt", "size:" + ((List<PhotoItem>) object).size());

            // The result is copied into a new list, so later appends change this fragment's list
            // and not the dialog's.
            items = new ArrayList<>();
            items.addAll((List<PhotoItem>) object);
            setAdapter(items);
        }
    };

    private void hideButton(boolean isHide) {
        if (isHide) {

            btnLoadMore.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slid_down));
            btnLoadMore.setVisibility(View.GONE);
        } else {
            btnLoadMore.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slid_up));
            btnLoadMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for the first load and for every Load More; each call adds one page after the current
     * items.
     */
    public void getLoadMoreFromParse() {

        showLoadingDialog();

        // items is null only on the first call; after that, pages build up in the same list.
        if (items == null) items = new ArrayList<>();

        int level = preferences.getLevel();
        boolean isProtect = preferences.getProtect();
        boolean isWar = preferences.getWar();
        boolean isFunny = preferences.getFunny();
        boolean isOther = preferences.getOther();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Photo");
        query.whereEqualTo("Approve", true);
        // Filters apply only when logged in; otherwise every approved photo qualifies. A type
        // filter is added only when its preference is true, and the constraints on different keys
        // combine, e.g. protect and war both true require TypeResource and TypeWar to both be
        // true.
        if (ParseUser.getCurrentUser() != null) {

            query.whereEqualTo("Level", level);
            if (isProtect) query.whereEqualTo("TypeResource", isProtect);
            if (isWar) query.whereEqualTo("TypeWar", isWar);
            if (isFunny) query.whereEqualTo("TypeFunny", isFunny);
            if (isOther) query.whereEqualTo("TypeOther", isOther);
        }

        // Skip equals the number already shown, so the next page follows on.
        query.setSkip(items.size());
        query.setLimit(20);
        query.include("UserId");
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {

                hideLoadingDialog();
                List<PhotoItem> itemsResult = new ArrayList<>();
                // An empty page or a failed query leaves the list and adapter untouched; the
                // loading dialog was already hidden above.
                if (list != null && list.size() != 0) {
                    for (ParseObject obj : list) {
                        PhotoItem item = new PhotoItem(obj, obj.getParseUser("UserId"));
                        itemsResult.add(item);
                    }

                    // Example: with 20 shown and 20 new, items grows to 40 and the selection below
                    // lands on row 20.
                    items.addAll(itemsResult);
                    setAdapter(items);
                    // The new adapter starts at the top, so move to the first row of this page.
                    gdvSearch.setSelection(items.size() - itemsResult.size());
                }

            }
        });
    }

}
