/*
 * Presents a fixed walkthrough of six drawable images in a pager with Prev and Next buttons.
 * Buttons and swipes share currentIndex: a button press moves the index and calls setCurrentItem,
 * and onPageSelected writes the shown position back into currentIndex. onPageSelected also greys
 * out Prev on the first page and Next on the last. The accept checkbox is hidden when the view is
 * built and again on every page selection.
 */
package biz.zalveto.cocbmap.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.adapter.InfoAdapter;
import biz.zalveto.cocbmap.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends BaseFragment implements ViewPager.OnPageChangeListener{
    private InfoAdapter adapter;
    private CustomViewPager viewPager;
    private List<Integer> items;
    private Button btnPrev,btnNext;
    private CheckBox ckbAccept;
    public InfoFragment() {

    }
    /**
     * Page index used by the buttons; onPageSelected keeps it in step with swipes.
     */
    private  int currentIndex =0;
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==btnNext.getId()){
                    if(currentIndex<items.size())
                        currentIndex = currentIndex+1;
            }else if (v.getId()==btnPrev.getId()){
                if(currentIndex>=1)
                    currentIndex = currentIndex-1;
            }
            viewPager.setCurrentItem(currentIndex);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        viewPager = rootView.findViewById(R.id.viewPager);
        btnPrev = rootView.findViewById(R.id.btnPrev);
        btnNext = rootView.findViewById(R.id.btnNext);
        ckbAccept = rootView.findViewById(R.id.ckbAccpt);
        items = new ArrayList<Integer>();
        items.add(R.drawable.g_menu);
        items.add(R.drawable.g_home);
        items.add(R.drawable.g_fav);
        items.add(R.drawable.g_photo_setting);
        items.add(R.drawable.g_post);
        items.add(R.drawable.g_detail);
        adapter = new InfoAdapter(getActivity(),items);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        btnNext.setOnClickListener(onClickListener);
        btnPrev.setOnClickListener(onClickListener);
        // Sets the page-0 state directly, the same state onPageSelected sets for position 0: Prev
        // grey and disabled.
        ckbAccept.setVisibility(View.GONE);
        btnPrev.setTextColor(getResources().getColor(R.color.gray));
        btnPrev.setEnabled(false);
        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentIndex = position;
        ckbAccept.setVisibility(View.GONE);
        // Both buttons are re-enabled first, and then only the ends are disabled. For example,
        // with six pages, position 5 disables Next, position 0 disables Prev, and positions 1 to 4
        // leave both active.
        btnPrev.setEnabled(true);
        btnNext.setEnabled(true);
        btnPrev.setTextColor(getResources().getColor(R.color.app_color));
        btnNext.setTextColor(getResources().getColor(R.color.app_color));
        if(position == 0){
            btnPrev.setEnabled(false);
            btnPrev.setTextColor(getResources().getColor(R.color.gray));
        }
        if(position==items.size()-1){
            btnNext.setEnabled(false);
            btnNext.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
