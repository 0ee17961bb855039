/*
 * Turns PhotoItems into search grid cells. Each cell's views are looked up once and kept in a
 * ViewHolder tag, then refilled with the level label and a Picasso-loaded thumbnail whenever the
 * GridView reuses the cell.
 */
package biz.zalveto.cocbmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.object.PhotoItem;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Search grid cells: thumbnail and town hall level. The GridView handles the clicks.
 */
public class SearchAdapter extends ArrayAdapter<PhotoItem> {

    private Context context;
    private int layoutResourceId;
    private List<PhotoItem> items;

    public SearchAdapter(Context context, int resource, List<PhotoItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutResourceId = resource;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // Inflates a new cell only when the grid has none to reuse; a reused cell brings its
        // holder in its tag.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.imgTownHall = row.findViewById(R.id.imgTownHall);
            holder.tvTownHall = row.findViewById(R.id.tvTownHall);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        PhotoItem item = items.get(position);
        // A level 9 photo reads "TH #9".
        holder.tvTownHall.setText("TH #" + item.getLevel());
        // Loading into a reused ImageView replaces the request it had before, and nopic shows
        // while loading and when the load fails.
        Picasso.with(context).load(item.getThumbnail_Url())
                .placeholder(R.mipmap.nopic)
                .error(R.mipmap.nopic)
                .into(holder.imgTownHall);
        return row;
    }

    static class ViewHolder {
        ImageView imgTownHall;
        TextView tvTownHall;
    }
}
