/*
 * Loads approved Photo records from Parse, 20 at a time with the most recently updated first, into
 * a ListView. A scroll listener slides a Load More button up when the list reaches the bottom and
 * down on the first upward scroll. The button appends the next page. Every result rebuilds the
 * adapter over the whole list and, after a Load More, jumps to the first new row. listPhoto,
 * isLoading and itemSelect are shared between the fetch, its callback and the scroll listener.
 */
package biz.zalveto.cocbmap.fragment.Main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.adapter.NewFeedAdapter;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.object.PhotoItem;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedFragment extends BaseFragment {

    private NewFeedAdapter adapter;
    private List<PhotoItem> listPhoto;
    private ListView lstViewNewFeed;
    private Button btnLoadMore;
    /**
     * True while the Load More button is showing after the bottom was reached; setAdapter uses it
     * to tell a Load More result from the first load.
     */
    private boolean isLoading = false;
    /**
     * Makes the button hide only once for each upward scroll.
     */
    private boolean isScrollingUp = false;
    /**
     * Previous first visible row, compared with the current one to detect scrolling up.
     */
    private int mLastFirstVisibleItem;
    /**
     * Row to show after a Load More: the list size before the fetch.
     */
    private int itemSelect = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_feed, container, false);
        lstViewNewFeed = rootView.findViewById(R.id.lstViewNewFeed);
        btnLoadMore = rootView.findViewById(R.id.btnLoadMore);
        getPhotoFromParse(true);
        initEvent();

        return rootView;
    }

    /**
     * isRefresh true starts a new list; false appends the next page to the current one.
     */
    public void getPhotoFromParse(Boolean isRefresh) {

        if (isRefresh) {
            listPhoto = new ArrayList<>();
            isLoading = false;
            itemSelect = 0;
        }

        // Example: with 20 items loaded, itemSelect and the skip are both 20, and after the
        // callback the view moves to row 20, the first new photo.
        itemSelect = listPhoto.size();

        showLoadingDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Photo");
        query.whereEqualTo("Approve", true);
        query.orderByDescending("updatedAt");
        query.setSkip(listPhoto.size());
        query.setLimit(20);
        // Fetches the UserId pointer together with each photo.
        query.include("UserId");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // list is null when the query failed
                if (list != null) {
                    for (ParseObject obj : list) {
                        PhotoItem item = new PhotoItem(obj);
                        listPhoto.add(item);
                    }
                }

                // Runs even when the query failed, so the loading dialog is still hidden and the
                // existing items stay shown.
                setAdapter(listPhoto);
            }
        });
    }

    private void setAdapter(List<PhotoItem> items) {

        hideLoadingDialog();
        // A new adapter starts the list at the top, which is why the selection is restored below.
        adapter = new NewFeedAdapter(getActivity(), R.layout.item_new_feed, items);
        lstViewNewFeed.setAdapter(adapter);
        Log.d("listSize", "size" + items.size());
        MainActivity.fabProgressCircle.hide();

        // Only after a Load More; the first load stays at the top.
        if (isLoading) {
            isLoading = false;
            hideButton(true);

            lstViewNewFeed.setSelection(itemSelect);
        }
    }

    private void initEvent() {
        lstViewNewFeed.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Ignores scroll events until the first data has arrived.
                if (lstViewNewFeed.getAdapter() == null || lstViewNewFeed.getAdapter().getCount() == 0)
                    return;

                // last visible item.
                int n = firstVisibleItem + visibleItemCount;
                // Example: first 15 + 5 visible = 20 ≥ 20 total shows the button; the isLoading
                // guard stops it from being shown again on each scroll event.
                if (n >= totalItemCount && !isLoading) {
                    isLoading = true;
                    isScrollingUp = false;
                    hideButton(false);

                    Log.d("Lastt", "last:" + totalItemCount + " n " + n);

                } else {
                    final int currentFirstVisibleItem = view.getFirstVisiblePosition();


                    // On the first upward move the button hides and isLoading clears, so reaching
                    // the bottom again shows the button again. The return skips updating
                    // mLastFirstVisibleItem for this event.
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

        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getPhotoFromParse(false);
            }
        });
    }

    private void hideButton(boolean isHide) {
        if (isHide) {

            btnLoadMore.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slid_down));
            btnLoadMore.setVisibility(View.GONE);
        } else {
            btnLoadMore.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slid_up));
            btnLoadMore.setVisibility(View.VISIBLE);
        }
    }
}
