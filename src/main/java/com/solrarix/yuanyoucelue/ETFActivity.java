package com.solrarix.yuanyoucelue;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.solrarix.yuanyoucelue.fragment.ETFFragment;
import com.solrarix.yuanyoucelue.fragment.MyFragment;
import com.solrarix.yuanyoucelue.widget.MyFragmentPagerAdapter;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * ETF 持仓: a tab for gold and a tab for silver, each an ETFFragment of that type.
 */
public class ETFActivity extends MySwipeBackActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MyFragmentPagerAdapter myFragmentPagerAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etf);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.etf));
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

        //黄金
        ETFFragment goldFragment = new ETFFragment();
        goldFragment.setType("gold");
        goldFragment.setTitle(getString(R.string.etf_gold));

        //白银
        ETFFragment silverFragment = new ETFFragment();
        silverFragment.setType("silver");
        silverFragment.setTitle(getString(R.string.etf_silver));

        List<MyFragment> fragments = new ArrayList<>();
        fragments.add(goldFragment);
        fragments.add(silverFragment);
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(myFragmentPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
