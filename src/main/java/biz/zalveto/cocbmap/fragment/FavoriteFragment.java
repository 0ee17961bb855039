/*
 * Shows the signed-in user's favorite photos in a grid, filled from the list held by UserItem
 * through a FavoriteAdapter.
 */
package biz.zalveto.cocbmap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.adapter.FavoriteAdapter;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.object.UserItem;

import com.parse.ParseUser;

import java.util.List;

public class FavoriteFragment extends BaseFragment{
    private GridView lstViewFavorite;
    private List<PhotoItem> lists;
    private FavoriteAdapter adapter;
    public FavoriteFragment() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        lstViewFavorite = rootView.findViewById(R.id.lstViewFavorite);
        // With no signed-in user no adapter is set and the grid stays empty.
        if(ParseUser.getCurrentUser()!=null){
            setAdapter();

        }
        return rootView;
    }
    public void setAdapter(){
        // Builds a new adapter on each call, so calling setAdapter again shows whatever UserItem's
        // favorite list holds at that moment.
        adapter = new FavoriteAdapter(getActivity(),R.layout.item_favorite, UserItem.newInstance().getListFavorite());
        lstViewFavorite.setAdapter(adapter);
    }
}
