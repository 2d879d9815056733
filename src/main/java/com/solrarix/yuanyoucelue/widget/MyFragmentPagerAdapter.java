package com.solrarix.yuanyoucelue.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solrarix.yuanyoucelue.fragment.MyFragment;

import java.util.List;

/**
 * Pages over a fixed list of MyFragment; each page's title is its fragment's title, which a
 * TabLayout bound with setupWithViewPager shows.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<MyFragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, List<MyFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = fragments.get(position).getTitle();
        return title == null ? "" : title;
    }
}
