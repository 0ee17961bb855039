/*
 * Drives the main screen: a five-page pager with a bottom bar of five icon layouts, where tapping
 * a layout or swiping a page both end in pageSelectAt, which grays every icon, colors the selected
 * one, stores the index in MainActivity.FRAGMENT_MAIN_AT and hides the activity's progress fab on
 * the search page. onCreateView must run its steps in order: initView finds the views, initValue
 * builds the icon lists (which need those views) and highlights the first tab, createViewPager
 * attaches the pages, and initEvent wires the clicks. The pager and page list are static so other
 * fragments can reach them.
 */
package biz.zalveto.cocbmap.fragment.Main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.adapter.PageAdapter;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Single shared instance: once created, newInstance returns this same object on every call.
     */
    private static MainFragment fragment;
    /**
     * Public and static so the pages can reach it; SearchFragment uses it to lock swiping while a
     * long-press preview is open.
     */
    public static CustomViewPager mPager;

    private PageAdapter mAdapter;
    /**
     * Replaced with a new list each time createViewPager runs.
     */
    public static List<Fragment> fragments;
    private List<ImageView> icons;
    /**
     * Parallel to icons: entry i of icons, icons_gray and icons_appcolor all belong to the same
     * tab.
     */
    private List<Integer> icons_gray, icons_appcolor;

    private ImageView ic_newFeed, ic_protect, ic_war, ic_funny, ic_other;
    private LinearLayout layout_newFeed, layout_protect, layout_war, layout_funny, layout_other;

    /**
     * Page indices. They must match the order of pages in createViewPager and of the icon lists,
     * e.g. FRAGMENT_SEARCH = 4 is the fifth page added, SearchFragment.
     */
    public int FRAGMENT_NEWSFEED = 0, FRAGMENT_RESOURCE = 1, FRAGMENT_WAR = 2, FRAGMENT_FUNNY = 3, FRAGMENT_SEARCH = 4;


    public static MainFragment newInstance() {
        if (fragment == null) {
            fragment = new MainFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        initView(rootView);
        initValue();
        createViewPager();
        initEvent();

        return rootView;
    }

    private void initView(View rootView) {

        mPager = rootView.findViewById(R.id.container);

        ic_newFeed = rootView.findViewById(R.id.ic_newFeed);
        ic_protect = rootView.findViewById(R.id.ic_protect);
        ic_war = rootView.findViewById(R.id.ic_war);
        ic_funny = rootView.findViewById(R.id.ic_funny);
        ic_other = rootView.findViewById(R.id.ic_other);

        layout_newFeed = rootView.findViewById(R.id.layout_newFeed);
        layout_protect = rootView.findViewById(R.id.layout_protect);
        layout_war = rootView.findViewById(R.id.layout_war);
        layout_funny = rootView.findViewById(R.id.layout_funny);
        layout_other = rootView.findViewById(R.id.layout_other);

    }

    private void initValue() {

        icons_gray = new ArrayList<>();
        icons_gray.add(R.drawable.m_newfeed_gray);
        icons_gray.add(R.drawable.m_protect_gray);
        icons_gray.add(R.drawable.m_war_gray);
        icons_gray.add(R.drawable.m_funny_gray);
        icons_gray.add(R.drawable.m_other_gray);

        icons_appcolor = new ArrayList<>();
        icons_appcolor.add(R.drawable.m_newfeed_appcolor);
        icons_appcolor.add(R.drawable.m_protect_appcolor);
        icons_appcolor.add(R.drawable.m_war_appcolor);
        icons_appcolor.add(R.drawable.m_funny_appcolor);
        icons_appcolor.add(R.drawable.m_other_appcolor);

        icons = new ArrayList<>();
        icons.add(ic_newFeed);
        icons.add(ic_protect);
        icons.add(ic_war);
        icons.add(ic_funny);
        icons.add(ic_other);

        // Each layout carries its page index as its tag, and onClickListener reads it back.
        layout_newFeed.setTag(FRAGMENT_NEWSFEED);
        layout_protect.setTag(FRAGMENT_RESOURCE);
        layout_war.setTag(FRAGMENT_WAR);
        layout_funny.setTag(FRAGMENT_FUNNY);
        layout_other.setTag(FRAGMENT_SEARCH);

        // Runs before createViewPager, so this first highlight only changes the icons and the
        // activity state, not the pager.
        pageSelectAt(FRAGMENT_NEWSFEED);
    }

    private void createViewPager() {
        fragments = new ArrayList<>();
        fragments.add(new NewsFeedFragment());
        fragments.add(new TopResourceFragment());
        fragments.add(new TopWarFragment());
        fragments.add(new TopFunnyFragment());
        fragments.add(new SearchFragment());


        // The child fragment manager is used because the pages live inside this fragment.
        mAdapter = new PageAdapter(getChildFragmentManager(), fragments);
        // Set up the ViewPager with the adapter.
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        // A limit of 5 covers all four other pages, so every page stays alive once it has been
        // created and keeps its loaded list when the user swipes away.
        mPager.setOffscreenPageLimit(5);
    }

    private void initEvent() {

        layout_newFeed.setOnClickListener(onClickListener);
        layout_funny.setOnClickListener(onClickListener);
        layout_other.setOnClickListener(onClickListener);
        layout_protect.setOnClickListener(onClickListener);
        layout_war.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The Integer tag goes through a string and back, e.g. layout_war's tag 2 becomes "2"
            // and then 2.
            int index = Integer.parseInt(v.getTag().toString());
            pageSelectAt(index);
            // When the page changes, setCurrentItem also fires onPageSelected, which repeats the
            // same pageSelectAt update.
            mPager.setCurrentItem(index);
        }
    };

    /**
     * index must be 0 to 4, or the list lookups throw. All icons are reset to gray first, so only
     * the selected one ends up colored.
     */
    private void pageSelectAt(int index) {

        MainActivity.FRAGMENT_MAIN_AT = index;

        for (int i = 0; i < icons.size(); i++) {

            icons.get(i).setImageResource(icons_gray.get(i));
            icons.get(i).invalidate();
        }

        icons.get(index).setImageResource(icons_appcolor.get(index));
        icons.get(index).invalidate();

        // If the activity's fab is null, this step is skipped.
        if (MainActivity.fabProgressCircle != null) {
            if (index == FRAGMENT_SEARCH)
                MainActivity.fabProgressCircle.setVisibility(View.GONE);
            else
                MainActivity.fabProgressCircle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipe path: keeps the bar in step when the page changes without a tap.
        pageSelectAt(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
