package com.solrarix.yuanyoucelue.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.fav.LocalFavFragment;
import com.solrarix.yuanyoucelue.fav.ThreadFavFragment;
import com.solrarix.yuanyoucelue.fragment.MyFragment;
import com.solrarix.yuanyoucelue.widget.MyFragmentPagerAdapter;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏: a tab of locally saved articles and a tab of threads favourited on the server. Both
 * fragments open their items with their own startActivityForResult, so the results reach them
 * through FragmentActivity without any help from here.
 */
public class FavoriteActivity extends MySwipeBackActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MyFragmentPagerAdapter myFragmentPagerAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.my_fav));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        //资讯 (本地收藏)
        LocalFavFragment localFavFragment = new LocalFavFragment();
        localFavFragment.setTitle(getString(R.string.fav_local));

        //帖子
        ThreadFavFragment threadFavFragment = new ThreadFavFragment();
        threadFavFragment.setTitle(getString(R.string.fav_thread));

        List<MyFragment> fragments = new ArrayList<>();
        fragments.add(localFavFragment);
        fragments.add(threadFavFragment);
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(myFragmentPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
