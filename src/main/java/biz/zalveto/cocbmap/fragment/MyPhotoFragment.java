/*
 * Lists the photos the signed-in user posted. It queries the Photo class in the background for
 * rows whose UserId points at the current user and wraps each row in a PhotoItem. It then binds
 * the result to a list view and passes the count to MainActivity.
 */
package biz.zalveto.cocbmap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.adapter.MyPhotoAdapter;
import biz.zalveto.cocbmap.object.PhotoItem;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class MyPhotoFragment extends BaseFragment{
    private ListView lstViewMyPhoto;
    private List<PhotoItem> lists;
    private MyPhotoAdapter adapter;
    public MyPhotoFragment() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        lstViewMyPhoto = rootView.findViewById(R.id.lstViewMyPhoto);
        if(ParseUser.getCurrentUser()!=null){
            getDataFromParse();
        }
        return rootView;
    }
    public void getDataFromParse(){
        // A fresh list per call, so a repeated load does not add the rows twice.
        lists = new ArrayList<PhotoItem>();
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Photo");
        query.whereEqualTo("UserId", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
               // list is null when the query failed
               if(list!=null){
                   for(ParseObject obj : list){
                       PhotoItem photoItem = new PhotoItem(obj);
                       lists.add(photoItem);
                   }
               }
                // Also runs after a failed query, so the list is bound empty and a count of 0 is
                // reported.
                setAdapter(lists);
            }
        });
    }
    private void setAdapter(List<PhotoItem> lists) {
        adapter = new MyPhotoAdapter(getActivity(),R.layout.item_photo,lists);
        lstViewMyPhoto.setAdapter(adapter);
        // Passes the number of loaded photos to MainActivity's static refreshPhoto.
        MainActivity.refreshPhoto(lists.size());
    }
}
