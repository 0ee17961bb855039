/*
 * Lists the 20 Vote records with the highest FunnyCount, each turned into a PhotoItem with its
 * photo, user and funny count, for logged-in users only. Logged-out users instead get a panel
 * whose button opens the login dialog. The login state is checked once, when the view is created.
 */
package biz.zalveto.cocbmap.fragment.Main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.adapter.TopAdapter;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.object.PhotoItem;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class TopFunnyFragment extends BaseFragment {

    private ListView listViewTopResource;
    private RelativeLayout layoutNotLogin;
    private Button btnLogin;
    private List<PhotoItem> items;
    private TopAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_top, container, false);
        listViewTopResource = rootView.findViewById(R.id.listViewTopResource);
        layoutNotLogin = rootView.findViewById(R.id.layoutNotLogin);
        btnLogin = rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(onClicked);

        // When logged out, no query runs and the list stays hidden behind the login panel.
        if (ParseUser.getCurrentUser() == null) {
            layoutNotLogin.setVisibility(View.VISIBLE);
            listViewTopResource.setVisibility(View.GONE);
        } else {
            getFromParse();
        }

        return rootView;
    }

    public void getFromParse() {

        // Each call starts a new list, so calling it again refreshes the list rather than
        // appending to it.
        items = new ArrayList<>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Vote");
        // Leaves out negative counts; the descending order puts the highest counts first.
        query.whereGreaterThanOrEqualTo("FunnyCount", 0);
        query.orderByDescending("FunnyCount");
        query.setLimit(20);
        query.include("UserId");
        // Both pointers are included, so getParseObject and getParseUser below return fetched
        // records.
        query.include("photoId");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {

                // list is null when the query failed
                if (list != null) {
                    for (ParseObject obj : list) {
                        Log.d("QResource", "obj:" + obj.getInt("FunnyCount"));
                        // The item is built from the voted photo and its user, and the count is
                        // then set on the item for the adapter.
                        PhotoItem item = new PhotoItem(obj.getParseObject("photoId"), obj.getParseUser("UserId"));
                        item.setVoteFunny(obj.getInt("FunnyCount"));
                        items.add(item);
                    }
                }

                // Also runs after a failed query, which shows an empty list and still hides the
                // progress circle.
                setAdapter(items);
            }
        });

    }

    private void setAdapter(List<PhotoItem> items) {
        // TopAdapter.TYPE.FUNNY selects the adapter's funny mode for these rows.
        adapter = new TopAdapter(getActivity(), R.layout.item_top, items, TopAdapter.TYPE.FUNNY);
        listViewTopResource.setAdapter(adapter);

        MainActivity.fabProgressCircle.hide();
    }

    View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the login dialog from the not-logged-in panel.
            showLoginDialog();
        }
    };

}
