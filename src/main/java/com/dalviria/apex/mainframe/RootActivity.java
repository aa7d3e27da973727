/*
 * Hosts the app's main pages in a pager whose page set depends on the login flag, with a bottom
 * navigation bar that picks the page. setupViewPager builds either five logged-in pages or two
 * logged-out ones and swaps in the matching navigation menu. The flag is set from the saved
 * instance state and from a local "Login" broadcast, and each of these triggers a rebuild. A
 * page-change listener keeps ApexTrackingApplication's homeactive and historyactive flags in step
 * with the visible page. The action bar's home button toggles person mode, and onCreate also
 * checks permissions and, on a fresh start, checks for updates.
 */
package com.dalviria.apex.mainframe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.ContainerSearchActivity;
import com.dalviria.apex.R;
import com.dalviria.apex.ViewPagerAdapter;
import com.dalviria.util.commonUtil;

public class RootActivity extends AppCompatActivity {
    private BottomNavigationView bottomNavigationView;
    private NoScrollViewPager viewPager;
    /**
     * Login state that decides the page set; saved to and restored from the instance state under
     * "login".
     */
    boolean login = false;

    /**
     * Each call builds a new adapter, so a login change replaces every page. The adapter order
     * must match the item order of the inflated menu, because onPageSelected looks up the menu
     * item at the page position and casts the fragment by that item's id: when logged in, page 1
     * must be a HistoryFragment for item_history.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        if ( login )
        {
            // optionsMenu can still be null when this is called from onCreate, before
            // onCreateOptionsMenu has run; item 0 is shown only when logged in.
            if ( optionsMenu!=null )
                optionsMenu.getItem(0).setVisible(true);
            bottomNavigationView.getChildAt(0).setSelected(true);
            bottomNavigationView.getMenu().clear();
            bottomNavigationView.inflateMenu(R.menu.navi_login);
            // Logged in: pages 0 to 4 are home, history, search, tools and my.
            adapter.addFragment(new HomeFragment());
            adapter.addFragment(new HistoryFragment());
            adapter.addFragment(new SearchFragment());
            adapter.addFragment(new ToolsFragment());
            adapter.addFragment(new MyFragment());
            ApexTrackingApplication.get_instance().homeactive = true;
        }
        else{
            // Logging out clears all three flags, so RecentFragment.isActive becomes false.
            ApexTrackingApplication.get_instance().homeactive = false;
            ApexTrackingApplication.get_instance().historyactive = false;
            ApexTrackingApplication.get_instance().recentactive = false;
            if ( optionsMenu!=null )
                optionsMenu.getItem(0).setVisible(false);
            bottomNavigationView.getChildAt(0).setSelected(true);
            bottomNavigationView.getMenu().clear();
            bottomNavigationView.inflateMenu(R.menu.navi_logout);
            // Logged out: page 0 is login and page 1 is tools.
            adapter.addFragment(new LoginFragment());
            adapter.addFragment(new ToolsFragment());
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * check if request all permission
     */
    public boolean checkAllPermission() {
        String[] permissions = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Neither caller in this class uses the returned value.
        return commonUtil.checkPermissions(this, permissions);
    }

    private BroadcastReceiver br;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // If this activity is not the root of its task, it finishes at once, before any receiver
        // is registered or any layout is set.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("Login");
        br = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra counts as logged in; each broadcast rebuilds the pages for
                // the new flag.
                if ( intent.getAction().equals("Login") ){
                    boolean state = intent.getBooleanExtra("state", true);
                    login = state;
                    setupViewPager(viewPager);
                }
            }
        };
        bm.registerReceiver( br, filter);

        setContentView( R.layout.activity_root );
        if ( savedInstanceState!=null )
        {
            // Restored before setupViewPager runs below, so a recreated activity shows the same
            // page set.
            login = savedInstanceState.getBoolean("login", false);
        }
        Toolbar myToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        viewPager = ( NoScrollViewPager ) findViewById( R.id.viewpager );
        bottomNavigationView = ( BottomNavigationView ) findViewById( R.id.bottom_navigation );
        bottomNavigationView.setItemIconTintList(null);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener(){
                    @Override
                    public boolean onNavigationItemSelected( MenuItem item ) {
                        // Each selection first hides item 0 and resets the logo and title to their
                        // defaults. The home item turns item 0 and the title back on, and home and
                        // history switch to the person-mode logo when that mode is on.
                        optionsMenu.getItem(0).setVisible(false);
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.apexlogo);
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                        switch( item.getItemId() ) {
                            // item_login and item_home both map to page 0, and item_otool maps to
                            // page 1, because only one of the two menus and its page set is
                            // present at a time.
                            case R.id.item_login:
                                viewPager.setCurrentItem( 0 );
                                return true;

                            case R.id.item_history:
                                if ( ApexTrackingApplication.get_instance().getPersonMode() )
                                {
                                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.apexlogo_p);
                                }
                                viewPager.setCurrentItem( 1 );
                                return true;

                            case R.id.item_home:
                                optionsMenu.getItem(0).setVisible(true);
                                if ( ApexTrackingApplication.get_instance().getPersonMode() )
                                {
                                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.apexlogo_p);
                                }
                                getSupportActionBar().setDisplayShowTitleEnabled(true);
                                viewPager.setCurrentItem( 0 );
                                return true;

                            case R.id.item_search:
                                viewPager.setCurrentItem( 2 );
                                return true;

                            case R.id.item_tool:
                                viewPager.setCurrentItem( 3);
                                return true;

                            case R.id.item_my:
                                viewPager.setCurrentItem( 4 );
                                return true;

                            case R.id.item_otool:
                                viewPager.setCurrentItem( 1);
                                return true;
                        }
                        return false;
                    }
                });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position indexes the current menu, so one page number stands for different
                // items: page 1 is history when logged in and tools when logged out.
                switch(bottomNavigationView.getMenu().getItem(position).getItemId()) {
                    case R.id.item_login:
                        ApexTrackingApplication.get_instance().historyactive = false;
                        ApexTrackingApplication.get_instance().homeactive = false;
                        break;

                    case R.id.item_history:
                        ApexTrackingApplication.get_instance().historyactive = true;
                        ApexTrackingApplication.get_instance().homeactive = false;

                        // Switching to history or home calls checkDirty on the fragment the
                        // adapter holds at that position.
                        ViewPagerAdapter adapter = ( ViewPagerAdapter )viewPager.getAdapter();
                        HistoryFragment fragment = (HistoryFragment)adapter.getItem( position );
                        fragment.checkDirty();

                        break;

                    case R.id.item_home:
                        ApexTrackingApplication.get_instance().historyactive = false;
                        ApexTrackingApplication.get_instance().homeactive = true;

                        ViewPagerAdapter homeAdapter = ( ViewPagerAdapter )viewPager.getAdapter();
                        HomeFragment homeFragment = (HomeFragment)homeAdapter.getItem( position );
                        homeFragment.checkDirty();
                        break;

                    case R.id.item_search:
                        ApexTrackingApplication.get_instance().historyactive = false;
                        ApexTrackingApplication.get_instance().homeactive = false;
                        break;

                    case R.id.item_tool:
                        ApexTrackingApplication.get_instance().historyactive = false;
                        ApexTrackingApplication.get_instance().homeactive = false;
                        break;

                    case R.id.item_my:
                        ApexTrackingApplication.get_instance().historyactive = false;
                        ApexTrackingApplication.get_instance().homeactive = false;
                        break;

                    case R.id.item_otool:
                        ApexTrackingApplication.get_instance().historyactive = false;
                        ApexTrackingApplication.get_instance().homeactive = false;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Pages are built only after the views and listeners above exist, because setupViewPager
        // uses both the navigation bar and the pager.
        setupViewPager(viewPager);

        checkAllPermission();
        // The update check runs only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            ApexTrackingApplication.get_instance().checkUpdate(true, null);
        }
    }

    Menu optionsMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setupViewPager and the navigation listener can show or hide item 0 later.
        optionsMenu = menu;
        getMenuInflater().inflate( R.menu.quick_search, menu );
        return true;
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() ){
            case android.R.id.home:
                // Person mode toggles only while logged in and on page 0 or 1, which are home and
                // history in that layout. The logo switches to match, and a local
                // "com.apex.broadcast.person_mode" broadcast is sent.
                if ( login )
                {
                    if (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 1) {
                        boolean mode = !ApexTrackingApplication.get_instance().getPersonMode();
                        ApexTrackingApplication.get_instance().setPersonMode(mode);
                        if (mode) {
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.apexlogo_p);
                        } else {
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.apexlogo);
                        }
                        Intent intent = new Intent("com.apex.broadcast.person_mode");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
                break;
            case R.id.quick_search:
                Intent intent = new Intent();
                intent.setClass(this, ContainerSearchActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Every item, whether handled above or not, still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    };

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,  int[] grantResults ) {
        // Only request code 1 is handled here; any other code goes to the superclass.
        if ( requestCode == 1 ) {
            boolean hasRequest = false;
            boolean hasDenied = false;
            for ( int i=0; i<grantResults.length; i++ )
            {
                // hasDenied is true when at least one permission was denied, and only then is the
                // dialog shown.
                if ( grantResults[i]!= PackageManager.PERMISSION_GRANTED )
                    hasDenied = true;
                // A rationale is expected for a permission that was denied but may still be asked
                // for again; any such permission makes OK request again rather than quit.
                if ( ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i] ) )
                    hasRequest = true;
            }
            // For example, if one permission is denied and a rationale is expected, the first
            // message shows and OK asks again; if permissions are denied but no rationale is
            // expected for any, the quit message shows and OK finishes the activity.
            String msg = hasRequest?"Apex Mobile needs some essential permissions.":"Apex Mobile will quit because missing some essential permissions.\nPlease check your system setting.";
            // Copied because hasRequest is reassigned in the loop, and the anonymous click
            // listener can only read an effectively final local.
            boolean bneedRequest = hasRequest;
            if ( hasDenied ) {
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage(msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (bneedRequest)
                                    checkAllPermission();
                                else
                                    finish();
                            }
                        })
                        .show();
            }
        }else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can rebuild the same page set after the activity is recreated.
        outState.putBoolean("login", login);
    }
}
