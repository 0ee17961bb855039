/*
 * Shows a ranking of at most 20 Parse "Vote" records ordered by descending ResourceCount, but only
 * when a Parse user is logged in. Otherwise the list is hidden and a panel with a login button is
 * shown instead. onCreateView picks one of these two paths. getFromParse runs the query in the
 * background, and its callback turns each record into a PhotoItem built from the included photo
 * and user pointers. setAdapter then binds those items to the ListView through a TopAdapter in
 * RESOURCE mode and hides the progress circle held statically on MainActivity.
 */
package biz.zalveto.cocbmap.fragment.Main;

import android.os.Bundle;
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

public class TopResourceFragment extends BaseFragment {
    private TopAdapter adapter;
    private ListView listViewTopResource;
    private RelativeLayout layoutNotLogin;
    private Button btnLogin;

    /**
     * Replaced with a new list on every getFromParse call; the query callback fills it and then
     * hands it to setAdapter.
     */
    private List<PhotoItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_top, container,
                false);

        listViewTopResource = rootView.findViewById(R.id.listViewTopResource);
        layoutNotLogin = rootView.findViewById(R.id.layoutNotLogin);

        btnLogin = rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(onClicked);

        // With no logged-in user no query is started, so setAdapter never runs and the list view
        // stays without an adapter.
        if (ParseUser.getCurrentUser() == null) {
            layoutNotLogin.setVisibility(View.VISIBLE);
            listViewTopResource.setVisibility(View.GONE);
        } else {
            getFromParse();
        }

        return rootView;
    }

    /**
     * Field initializer, so the listener exists before onCreateView attaches it to the login
     * button; the click opens the login dialog inherited from BaseFragment.
     */
    View.OnClickListener onClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showLoginDialog();
        }
    };

    public void getFromParse() {
        items = new ArrayList<>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Vote");
        // Keeps only records whose ResourceCount is zero or more, so negative counts never enter
        // the ranking.
        query.whereGreaterThanOrEqualTo("ResourceCount", 0);
        query.orderByDescending("ResourceCount");
        // The ordering is applied before the limit, so these are the 20 highest counts rather than
        // 20 arbitrary rows.
        query.setLimit(20);
        // Including the pointer fields fetches the referenced photo and user with the votes, so
        // the getParseObject/getParseUser calls below return populated objects without extra
        // requests.
        query.include("photoId");
        query.include("UserId");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // list is null when the query failed
                if (list != null) {
                    for (ParseObject parseObject : list) {
                        // Each vote row becomes one PhotoItem, and its ResourceCount is copied
                        // onto it as the resource vote value.
                        PhotoItem photoItem = new PhotoItem(parseObject.getParseObject("photoId"), parseObject.getParseUser("UserId"));
                        photoItem.setVoteResource(parseObject.getInt("ResourceCount"));
                        items.add(photoItem);
                    }
                }
                // Called even when the query failed and list is null, so the view still gets an
                // empty adapter and the progress circle is hidden; the exception itself is not
                // shown.
                setAdapter(items);
            }
        });

    }

    private void setAdapter(List<PhotoItem> items) {
        // A new adapter is built for each result set; TYPE.RESOURCE tells TopAdapter that this
        // list is the resource ranking.
        adapter = new TopAdapter(getActivity(), R.layout.item_top, items, TopAdapter.TYPE.RESOURCE);
        listViewTopResource.setAdapter(adapter);

        MainActivity.fabProgressCircle.hide();
    }

}
