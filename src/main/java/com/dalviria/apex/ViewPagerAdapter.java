package com.dalviria.apex;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of fragments; getItem returns the very fragment that was added.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final FragmentManager mManager;

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
        mManager = manager;
    }

    public void addFragment(Fragment fragment) {
        mFragmentList.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * A fragment that an earlier adapter left at this position (the pages before a login change,
     * or those restored after re-creation) is removed, so the page shows the fragment added here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment old = mManager.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
        if (old != null && old != mFragmentList.get(position)) {
            mManager.beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
        return super.instantiateItem(container, position);
    }
}
