/*
 * Hosts a two-page pager holding a post list and a second list, ties the activity's tab strip to
 * that pager, and advances the post list on a timer. onCreateView builds the pages and the
 * handler. onResume starts a timer that first fires after five seconds and then every five
 * seconds, and onPause cancels it. Each tick sends a message to MyHandler, which calls nextPage on
 * the post page from the handler's thread instead of the timer's thread.
 */
package com.solrarix.yuanyoucelue.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrarix.yuanyoucelue.MainActivity;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.widget.MyFragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CelueFragment extends MyFragment
{

    private MyHandler myHandler;

    private ViewPager viewPager;
    private MyFragmentPagerAdapter myFragmentPagerAdapter;
    private PostFragment postFragment;
    private SudiFragment sudiFragment;
    private Timer timer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("onViewCreated", "1");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The handler is created on the main thread, where onCreateView runs, so its messages and
        // the nextPage calls they trigger run on the main looper.
        myHandler = new MyHandler(this);
        View view = inflater.inflate(R.layout.fragment_celue, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        postFragment = new PostFragment();
        postFragment.setTitle(getString(R.string.celue));
        sudiFragment = new SudiFragment();
        sudiFragment.setTitle(getString(R.string.sudi));
        List<MyFragment> fragments = new ArrayList<>();
        fragments.add(postFragment);
        fragments.add(sudiFragment);
        // The pages belong to this fragment's child fragment manager, so their lifecycle follows
        // this fragment. List order sets page order: index 0 is the post page and index 1 the
        // other page.
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(myFragmentPagerAdapter);
        return view;
    }

    /**
     * Acts only while this fragment is visible. From page 1 it only scrolls back to page 0 and
     * does not refresh; on page 0 it asks the post page to refresh.
     */
    public void returnToFirstPageAndRefresh()
    {
        if (isVisible())
        {
            if (viewPager.getCurrentItem() == 1)
            {
                viewPager.setCurrentItem(0, true);
            } else
            {
                postFragment.outSideRefresh();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        bindTabLayout();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTimer();
    }

    @Override
    public void onPause()
    {
        cancelTimer();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (!hidden)
        {
            bindTabLayout();
        }
    }

    /**
     * The tab strip belongs to the activity, so it is pointed at this pager after the view is
     * created and again whenever the fragment is shown. Outside MainActivity nothing is bound.
     */
    private void bindTabLayout()
    {
        if (getActivity() != null && getActivity() instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            TabLayout tabLayout = mainActivity.getTabLayout();
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Cancelling first keeps a repeated resume from leaving an older timer running. On the first
     * call the field is null, and the exception that causes is caught and ignored. A cancelled
     * Timer cannot take new tasks, so a new one is built each time.
     */
    private void setTimer()
    {
        try
        {
            timer.cancel();
        } catch (Exception ex)
        {
        }

        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // MyHandler does not read the message code, so every message sent here triggers a
                // page advance.
                myHandler.sendEmptyMessage(100);
            }
        }, 5 * 1000, 5 * 1000);
    }

    private void cancelTimer()
    {
        try
        {
            if (timer != null)
            {
                timer.cancel();
            }
        } catch (Exception ex)
        {
        }
    }

    public class MyHandler extends Handler
    {

        private WeakReference<CelueFragment> weakReference;

        public MyHandler(CelueFragment fragment)
        {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A tick that arrives after the fragment has left its activity is dropped.
            if (weakReference.get().getActivity() != null)
            {
                super.handleMessage(msg);
                if (postFragment != null)
                {
                    postFragment.nextPage();
                }
            }
        }
    }

}
