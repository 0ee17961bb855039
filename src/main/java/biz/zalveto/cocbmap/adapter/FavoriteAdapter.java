/*
 * Lists favorited photos; each row shows the photo's town-hall level and thumbnail and carries a
 * favorite icon. One shared click listener handles two kinds of tap. A row tap opens
 * DetailActivity and hands over the item through the static DataStore.SEND_ITEM. An icon tap looks
 * up the matching "Favorite" Parse object for the photo and the current user, deletes it, updates
 * UserItem's favorite lists and refreshes the MainActivity count. Rows find their item again by
 * the position stored as the row's id and as the icon's tag.
 */
package biz.zalveto.cocbmap.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.DetailActivity;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.object.UserItem;
import biz.zalveto.cocbmap.util.DataStore;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FavoriteAdapter extends ArrayAdapter<PhotoItem> {

    private Context context;
    private int layoutResourceId;
    private List<PhotoItem> items;
    /**
     * Overwritten on every getView, so it holds the ViewHolder of the most recently bound row;
     * onClicked reads it to get the favorite icon's view id.
     */
    ViewHolder holder = null;

    /**
     * Also overwritten on every bind; onClicked works with its own local variables instead.
     */
    PhotoItem item;

    public FavoriteAdapter(Context context, int resource, List<PhotoItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutResourceId = resource;
        this.items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PhotoItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // Inflation and findViewById run only for new rows; recycled rows reuse the ViewHolder
        // stored in their tag.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.imgTownHall = row.findViewById(R.id.imgTownHall);
            holder.tvTownHall = row.findViewById(R.id.tvTownHall);
            holder.imgFavorite = row.findViewById(R.id.imgFavorite);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        item = items.get(position);

        holder.tvTownHall.setText("Town Hall Level : #" + item.getLevel());

        String townHallUrl = item.getThumbnail_Url();
        // Picasso loads in the background and shows nopic while loading or on failure; resizing to
        // 640×480 limits the size of the decoded bitmap.
        Picasso.with(context).load(townHallUrl)
                .placeholder(R.mipmap.nopic)
                .error(R.mipmap.nopic)
                .resize(640, 480)
                .into(holder.imgTownHall);

        // The position goes into both the row id and the icon tag, so the shared listener can
        // index items whichever view was tapped.
        row.setId(position);
        holder.imgFavorite.setTag(position);
        row.setOnClickListener(onClicked);
        holder.imgFavorite.setOnClickListener(onClicked);

        return row;
    }

    View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // An icon tap is recognized by matching the view id against the icon's id; any other
            // view with this listener, which here is the row, goes to the detail branch.
            if (v.getId() == holder.imgFavorite.getId()) {

                PhotoItem item = items.get(Integer.parseInt(v.getTag().toString()));
                // Captured as final so the callback, which runs later, can remove this id from the
                // favorite lists.
                final String photo_id = item.getPhoto().getObjectId();
                ParseQuery<ParseObject> queryFav = ParseQuery.getQuery("Favorite");
                queryFav.whereEqualTo("photo", item.getPhoto());
                // The query matches both the photo pointer and the current user, so only this
                // user's favorite entry is fetched.
                queryFav.whereEqualTo("userId", UserItem.newInstance().getParseUser());
                queryFav.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(ParseObject object, ParseException e) {
                        // object is null when no row was found or the lookup failed
                        if (object == null) {
                            e.printStackTrace();
                            return;
                        }
                        try {
                            // delete() is the blocking Parse call and throws ParseException, which
                            // is why these steps sit in a try block.
                            object.delete();
                            UserItem.newInstance().getListFavoriteId().remove(photo_id);
                            UserItem.newInstance().removeListFavorite(photo_id);
                            object.saveInBackground();
                            // The count is read after the removals, so it reflects the new list
                            // size.
                            MainActivity.refreshFavorite(UserItem.newInstance().getListFavoriteId().size());
                            notifyDataSetChanged();
                        } catch (ParseException e2) {
                            e2.printStackTrace();
                        }
                    }
                });

            } else {
                PhotoItem pItem = items.get(v.getId());

                Intent intent = new Intent(getContext(), DetailActivity.class);
                // DetailActivity receives the item through this static field rather than intent
                // extras, so it must be set before startActivity.
                DataStore.SEND_ITEM = pItem;
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the adapter's context is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }
    };

    static class ViewHolder {

        ImageView imgTownHall;
        ImageView imgFavorite;

        TextView tvTownHall;
    }

}
