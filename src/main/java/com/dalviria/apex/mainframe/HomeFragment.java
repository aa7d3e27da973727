/*
 * Switches between a Recent list and a KPI view, held as child fragments and chosen with a
 * two-segment control. The chosen segment is kept in mode, which is saved across recreation and
 * passed to showFragment. showFragment hides the current child and shows or adds the chosen one by
 * tag. It also sets the application's recentactive flag and asks the shown child to check whether
 * it needs reloading. The KPI child reports page scrolls back here, so its title is shown only
 * while it is the visible child.
 */
package com.dalviria.apex.mainframe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.R;
import com.dalviria.apex.SegmentView;

public class HomeFragment extends Fragment implements KPIFragment.KPIPagerScrollListener{

    private SegmentView mSegmentView;

    private Fragment activeFragment;
    private KPIFragment kpiFragment;
    private RecentFragment recentFragment;

    /**
     * 0 shows Recent and 1 shows KPI, matching the segment positions.
     */
    private int mode = 0;

    @Override
    public void KPIPagerDidScrollToPage(int index) {

        // Page scrolls can arrive while KPI is hidden, so the title is shown only when KPI is the
        // active child.
        if(activeFragment instanceof KPIFragment)
        {
            kpiFragment.showTitle(getActivity(),true);

        }else{
            kpiFragment.showTitle(getActivity(),false);

        }

    }


    public HomeFragment() {
    }

    public void checkDirty(){

        // Delegates to whichever child the recentactive flag marks as shown, and skips a child
        // that has not been created yet.
        if (ApexTrackingApplication.get_instance().recentactive) {
            if(recentFragment!=null)
                recentFragment.checkDirty();
        }else{
            if(kpiFragment!=null) {
                kpiFragment.checkDirty();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);


        // Each child is created once per HomeFragment instance and kept when the view is
        // recreated; showFragment may swap it for an instance the child manager restored.
        if(kpiFragment==null) {
            kpiFragment = new KPIFragment();
        }
        if(recentFragment==null) {
            recentFragment = new RecentFragment();
        }


        mSegmentView = (SegmentView)rootView.findViewById(R.id.segmentview);
        mSegmentView.setSegmentText("Recent",0);
        mSegmentView.setSegmentText("KPI",1);
        mSegmentView.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View v, int position) {
                // The action bar title is hidden for Recent and shown for KPI.
                if (position == 0) {
                    mode = 0;
                    ((RootActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                } else if (position == 1) {
                    mode = 1;
                    ((RootActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

                }
                showFragment(mode);
            }

        });



        // After recreation the saved mode is restored and the segment control is set to match
        // before the child is shown.
        if(savedInstanceState!=null){
            mode = savedInstanceState.getInt("mode");

            mSegmentView.setSelect(mode);

        }


        //default click mode
        showFragment(mode);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mode",mode);


    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    void showFragment(int mode){

        // The flag is set before the transaction, so the checkDirty calls below and in
        // HomeFragment.checkDirty pick the right child.
        if (mode == 0) {
            ApexTrackingApplication.getInstance().recentactive = true;
        }else{
            ApexTrackingApplication.getInstance().recentactive = false;
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(activeFragment!=null && activeFragment.isAdded())
        {
            ft.hide(activeFragment);
        }

        Fragment fragment;
        String tag;
        if (mode == 0) {
            tag = "recent";
            // After recreation the child manager already holds a restored fragment under this tag,
            // so it replaces the field and no second copy is added.
            fragment = fragmentManager.findFragmentByTag(tag);
            if(fragment==null)
            {
                fragment = recentFragment;
            }else{
                recentFragment = (RecentFragment) fragment;
            }


        } else {
            tag = "kpi";
            fragment = fragmentManager.findFragmentByTag(tag);
            if(fragment==null)
            {
                fragment = kpiFragment;
            }else{
                kpiFragment = (KPIFragment)fragment;
            }
            // The scroll listener is registered each time KPI is shown, including on a restored
            // instance.
            kpiFragment.setKPIScrollListener(this);
        }

        activeFragment = fragment;

        if(activeFragment instanceof KPIFragment)
        {
            kpiFragment.showTitle(getActivity(),true);

        }else{
            kpiFragment.showTitle(getActivity(),false);

        }


        // A child is added once under its tag and afterwards only shown and hidden, so it keeps
        // its state.
        if(!fragment.isAdded()){

            ft.add(R.id.container, fragment, tag);
        }else{
            ft.show(fragment);
        }

        ft.commit();


        //reset dirty
        if (ApexTrackingApplication.get_instance().recentactive) {
            recentFragment.checkDirty();
        }else{
            kpiFragment.checkDirty();

        }

    }

}
