/*
 * Serves a ViewPager help pages from drawable resource ids. instantiateItem builds a page's
 * ImageView, adds it to the container and returns it as the page's key, and destroyItem takes it
 * out again.
 */
package biz.zalveto.cocbmap.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Help pages: one ImageView a page, showing the drawable ids in list order.
 */
public class InfoAdapter extends PagerAdapter {

    private Context context;
    private List<Integer> items;

    public InfoAdapter(Context context, List<Integer> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself, so the check is by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(items.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A page scrolled back to is built again from its resource id.
        container.removeView((View) object);
    }
}
