/*
 * Lists photos; each row shows the town-hall level, a thumbnail, and three counters with their
 * icons. getView builds or reuses a ViewHolder, fills every view for the given position and stores
 * that position as the row id. The single click listener uses the id to pick the item, passes it
 * through DataStore.SEND_ITEM and opens DetailActivity.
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
import biz.zalveto.cocbmap.object.PhotoItem;
import biz.zalveto.cocbmap.util.DataStore;

import com.squareup.picasso.Picasso;

import java.util.List;

public class MyPhotoAdapter extends ArrayAdapter<PhotoItem> {

    private Context context;
    private int layoutResourceId;
    private List<PhotoItem> items;
    /**
     * Reassigned on each getView call, so it refers to the last row bound, not to any particular
     * row.
     */
    ViewHolder holder = null;
    PhotoItem item;

    public MyPhotoAdapter(Context context, int resource, List<PhotoItem> objects) {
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
        // Ids are plain positions and are not stable if items is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // Only new rows inflate the layout and look up child views; recycled rows take the holder
        // from their tag.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.imgTownHall = row.findViewById(R.id.imgTownHall);
            holder.imgProtect = row.findViewById(R.id.imgProtect);
            holder.imgWar = row.findViewById(R.id.imgWar);
            holder.imgFunny = row.findViewById(R.id.imgFunny);
            holder.tvProtect = row.findViewById(R.id.tvProtect);
            holder.tvWar = row.findViewById(R.id.tvWar);
            holder.tvFunny = row.findViewById(R.id.tvFunny);
            holder.tvTownHall = row.findViewById(R.id.tvTownHall);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        item = items.get(position);

        holder.tvTownHall.setText("Town Hall Level : #" + item.getLevel());
        // Concatenating with "" passes a String; if the count is an int, setText(int) would
        // instead treat it as a string resource id.
        holder.tvProtect.setText(item.getResourceCount() + "");
        holder.tvWar.setText(item.getWarCount() + "");
        holder.tvFunny.setText(item.getFunnyCount() + "");

        // The icons are set on every bind, not only when the row is inflated, so recycled rows
        // always show these three drawables.
        holder.imgProtect.setImageResource(R.drawable.m_protect_appcolor);
        holder.imgWar.setImageResource(R.drawable.m_war_appcolor);
        holder.imgFunny.setImageResource(R.drawable.m_funny_appcolor);

        String townHallUrl = item.getThumbnail_Url();
        // Shows nopic while loading or on error and resizes the bitmap to 640×480 before it goes
        // into the view.
        Picasso.with(context).load(townHallUrl)
                .placeholder(R.mipmap.nopic)
                .error(R.mipmap.nopic)
                .resize(640, 480)
                .into(holder.imgTownHall);

        holder.imgProtect.invalidate();
        holder.imgWar.invalidate();
        holder.imgFunny.invalidate();
        // onClicked finds the item through this id; it stays correct because getView writes it
        // again each time a row is reused.
        row.setId(position);
        row.setOnClickListener(onClicked);

        return row;
    }

    View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // v is the row, so v.getId() is the position set in getView.
            PhotoItem pItem = items.get(v.getId());
            Intent intent = new Intent(getContext(), DetailActivity.class);
            // Set before startActivity so DetailActivity can read the item when it starts.
            DataStore.SEND_ITEM = pItem;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

        }
    };

    static class ViewHolder {

        ImageView imgTownHall;
        ImageView imgProtect;
        ImageView imgWar;
        ImageView imgFunny;

        TextView tvProtect;
        TextView tvWar;
        TextView tvFunny;
        TextView tvTownHall;
    }

}
