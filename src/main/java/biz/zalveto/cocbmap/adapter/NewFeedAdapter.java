/*
 * Feeds rows that show the uploader's username and profile photo, the clan name, the town-hall
 * level and a thumbnail. Each row's data comes from a PhotoItem and its Parse user, and the
 * profile photo is read from that user's "ProfilePhoto" file. Tapping a row stores the item in
 * DataStore.SEND_ITEM and starts DetailActivity. The position kept in the row id is what links the
 * tapped row back to its item.
 */
package biz.zalveto.cocbmap.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.DetailActivity;
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.util.DataStore;

import com.parse.ParseFile;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class NewFeedAdapter extends ArrayAdapter<PhotoItem>  {

    private Context context;
    private int layoutResourceId;
    private List<PhotoItem> items;
    /**
     * A shared field reassigned on every getView; it ends up pointing at the holder of the last
     * bound row.
     */
    ViewHolder holder = null;
    PhotoItem item;


    public NewFeedAdapter(Context context, int resource, List<PhotoItem> objects) {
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
        // The position serves as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.imgProfile = row.findViewById(R.id.imgProfile);
            holder.imgTownHall = row.findViewById(R.id.imgTownHall);
            holder.tvName = row.findViewById(R.id.tvName);
            holder.tvClanName = row.findViewById(R.id.tvClanName);
            holder.tvTownHall = row.findViewById(R.id.tvTownHall);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) row.getTag();
        }

        item = items.get(position);

        // item.getUser() is dereferenced directly, so every item in the feed needs a user
        // attached.
        holder.tvName.setText(item.getUser().getUsername());
        holder.tvClanName.setText(item.getClanName());
        holder.tvTownHall.setText("Town Hall Level : #" + item.getLevel() );

        ParseFile profileFile = item.getUser().getParseFile("ProfilePhoto");
        // Setting nopic explicitly matters for recycled rows, which would otherwise keep the
        // previous user's photo.
        if(profileFile == null){
            holder.imgProfile.setImageResource(R.mipmap.nopic);
        }else{
            // Profile images are resized to 500×500 before display; the CircleImageView then draws
            // them as a circle.
            Picasso.with(context).load(profileFile.getUrl())
                    .placeholder(R.mipmap.nopic)
                    .resize(500,500)
                    .error(R.mipmap.nopic)
                    .into(holder.imgProfile);
        }

        String townHallUrl = item.getThumbnail_Url();

        // Unlike the other image loads here, the thumbnail is not resized, so it is decoded at its
        // full size.
        Picasso.with(context).load(townHallUrl)
                .placeholder(R.mipmap.nopic)
                .error(R.mipmap.nopic)
                .into(holder.imgTownHall);

        // Concatenating with "" turns a null URL into the text "null" in the log.
        Log.d("townHalUrl", "" + townHallUrl);

        row.setId(position);
        row.setOnClickListener(onClicked);

        return row;
    }

    View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The clicked row's id is its current position, set in getView.
            PhotoItem pItem = items.get(v.getId());
            Intent intent = new Intent(getContext(), DetailActivity.class);
            DataStore.SEND_ITEM = pItem;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            Log.d("Vote","Go to Detail");
        }
    };


    static class ViewHolder{

        CircleImageView imgProfile;
        ImageView imgTownHall;

        TextView tvName;
        TextView tvClanName;
        TextView tvTownHall;
    }

}
