/*
 * Ranks photos, and the TYPE passed to the constructor fixes which vote tally and icon every row
 * shows. Each row gets the username, clan name, town-hall level, profile photo and thumbnail, then
 * the count chosen by type. Clicking a row hands the item to DetailActivity through
 * DataStore.SEND_ITEM, using the position stored as the row id.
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
import biz.zalveto.cocbmap.object.UserItem;
import biz.zalveto.cocbmap.util.DataStore;

import com.parse.ParseFile;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TopAdapter extends ArrayAdapter<PhotoItem> {

    private Context context;
    private int layoutResourceId;
    private List<PhotoItem> items;
    /**
     * Reassigned on each getView; after a bind it refers only to that row's holder.
     */
    ViewHolder holder = null;
    PhotoItem item;
    /**
     * Set once in the constructor, so all rows of one adapter show the same kind of count.
     */
    private TYPE type;

    public TopAdapter(Context context, int resource, List<PhotoItem> objects,TYPE type) {
        super(context, resource, objects);
        this.context = context;
        this.layoutResourceId = resource;
        this.items = objects;
        this.type = type;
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
        // Ids are positions and shift if items changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // New rows inflate and cache their child views in a ViewHolder tag; recycled rows reuse
        // that holder.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.imgProfile = row.findViewById(R.id.imgProfile);
            holder.imgTownHall = row.findViewById(R.id.imgTownHall);
            holder.imgCount = row.findViewById(R.id.imgCount);
            holder.tvName = row.findViewById(R.id.tvName);
            holder.tvClanName = row.findViewById(R.id.tvClanName);
            holder.tvCount = row.findViewById(R.id.tvCount);
            holder.tvTownHall = row.findViewById(R.id.tvTownHall);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        item = items.get(position);

        holder.tvName.setText(item.getUser().getUsername());
        holder.tvClanName.setText(item.getClanName());
        holder.tvTownHall.setText("Town Hall Level : #" + item.getLevel());

        ParseFile profileFile = item.getUser().getParseFile("ProfilePhoto");
        // Setting nopic when the user has no ProfilePhoto file keeps a recycled row from showing
        // the previous user's picture.
        if (profileFile == null) {
            holder.imgProfile.setImageResource(R.mipmap.nopic);
        } else {
            Picasso.with(context).load(profileFile.getUrl())
                    .placeholder(R.mipmap.nopic)
                    .resize(500, 500)
                    .error(R.mipmap.nopic)
                    .into(holder.imgProfile);
        }

        String townHallUrl = item.getThumbnail_Url();
        Picasso.with(context).load(townHallUrl)
                .placeholder(R.mipmap.nopic)
                .error(R.mipmap.nopic)
                .into(holder.imgTownHall);


        // For example, with type WAR and an item whose getVoteWar() is 7, tvCount shows "7" next
        // to the m_war_white icon. If type is null, none of the branches runs and a recycled row
        // keeps its earlier count and icon.
        if(type == TYPE.RESOURCE){
            holder.tvCount.setText(""+ item.getVoteResource());
            holder.imgCount.setImageResource(R.drawable.m_protect_white);
        } else if(type == TYPE.WAR){
            holder.tvCount.setText(""+ item.getVoteWar());
            holder.imgCount.setImageResource(R.drawable.m_war_white);
        } else if(type == TYPE.FUNNY){
            holder.tvCount.setText(""+ item.getVoteFunny());
            holder.imgCount.setImageResource(R.drawable.m_funny_white);
        }

        holder.imgCount.invalidate();

        // Logs the size of the current user's favorite list each time a row is bound.
        Log.d("favorite", "" + UserItem.newInstance().getListFavorite().size());

        row.setId(position);
        row.setOnClickListener(onClicked);

        return row;
    }

    View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // v.getId() is the position written by setId in getView.
            PhotoItem pItem = items.get(v.getId());
            Intent intent = new Intent(getContext(), DetailActivity.class);
            // The static field must be set before startActivity, since it is how DetailActivity
            // gets the item.
            DataStore.SEND_ITEM = pItem;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            Log.d("Vote","Go to Detail");
        }
    };


    static class ViewHolder{

        ImageView imgProfile;
        ImageView imgTownHall;
        ImageView imgCount;

        TextView tvName;
        TextView tvClanName;
        TextView tvCount;
        TextView tvTownHall;
    }

    /**
     * Selects which of getVoteResource, getVoteWar or getVoteFunny getView shows, along with the
     * matching white icon.
     */
    public enum TYPE {
        RESOURCE,
        WAR,
        FUNNY
    }

}
