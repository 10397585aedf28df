/*
 * Startup work runs off the main thread while the UI is built through tasks posted to uiHandler.
 * The startup thread raises the loading flag and prepares the shared update loader. It then loads
 * the time service and runs the loader, and queues its tasks in order: show the loading view,
 * build the toolbar, drawer and first screen, add the banner ad, then hide the loading view and
 * maybe offer a rating. Screen changes from the drawer, the toolbar and the broadcast receiver all
 * go through showFragment and the back stack. The shared AppState loader and time service are
 * touched under the uiHandler lock by both the startup thread and onDestroy.
 */
package com.valbetor.busschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

/**
 * Hosts the navigation drawer, the toolbar, a banner ad and a content area swapped by
 * showFragment. It registers itself in AppState.mainActivity for its whole lifetime, and the
 * widget providers use that to decide who saves the time service.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    DrawerLayout drawerLayout;
    androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    Toolbar toolbar;
    NavigationView navigationView;
    Handler uiHandler;
    Context appContext;

    EventReceiver eventReceiver;

    LinearLayout loadingView;
    /**
     * Raised by the startup thread for its whole run and lowered at its end; onBackPressed ignores
     * Back while it is true. It is written under the uiHandler lock but read without it.
     */
    boolean loading = false;

    public RelativeLayout adContainer;
    com.google.android.gms.ads.AdView adView;
    /**
     * Each screen fragment is created on first request and kept, so coming back to a screen shows
     * the same instance.
     */
    Fragment menuFragment;
    Fragment flightsFragment;
    MainTabsFragment mainTabsFragment;
    Fragment searchFragment;
    Fragment settingsFragment;
    Fragment weatherFragment;

    /**
     * Both dialogs are reused, and each one is dismissed first if it is still added before it is
     * shown again.
     */
    RatingDialog ratingDialog;
    RetryDialogFragment appInfoDialog;

    /**
     * Maps a drawer item id to its cached fragment and replaces main_content with it in one
     * transaction that is added to the back stack. For nav_exit, and for any id no branch matches,
     * the transaction holds no operation but is still added to the back stack and committed.
     */
    public void showFragment(int itemId) {

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (itemId == R.id.nav_main)
        {
            if (mainTabsFragment == null) mainTabsFragment = new MainTabsFragment();
            transaction.replace(R.id.main_content, mainTabsFragment);
        }
        else if (itemId == R.id.nav_flights)
        {
            if (flightsFragment == null) flightsFragment = new FlightTabsFragment();
            transaction.replace(R.id.main_content, flightsFragment);
        }

        else if (itemId == R.id.nav_search)
        {
            if (searchFragment == null) searchFragment = new SearchFragment();
            transaction.replace(R.id.main_content, searchFragment);
        }

        else if (itemId == R.id.nav_settings)
        {
            if (settingsFragment == null) settingsFragment = new SettingsFragment();
            transaction.replace(R.id.main_content, settingsFragment);
        }
        else if (itemId == R.id.nav_weather)
        {
            if (weatherFragment == null) weatherFragment = new WeatherFragment();
            transaction.replace(R.id.main_content, weatherFragment);
        }
        else if (itemId == R.id.nav_exit)
        {
            ConfirmDialog confirmDialog = new ConfirmDialog();
            confirmDialog.show(getSupportFragmentManager(), "");
        }
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the swap go ahead even after the activity's state has been
        // saved, for example when EventReceiver calls this while the activity is stopped; such a
        // swap may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    public void onBackPressed() {
        try {

            // Looked up again here because the field is set only once the posted setup task has
            // run.
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // This closes the drawer if it is open. When the drawer
            // is closed, Back is handled by the branches below.
            if(drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
            else {
                // Back is swallowed while the startup thread is still loading.
                if (loading) return;
                androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                // With exactly one entry (the first screen pushed at startup), Back opens the home
                // screen instead of popping, so main_content is never emptied and the activity is
                // not finished.
                if (fm.getBackStackEntryCount() == 1)
                {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
                else if(fm.getBackStackEntryCount() > 1)
                {
                    androidx.fragment.app.FragmentManager.BackStackEntry fInfo = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
                    // A top entry named FInfo is popped on its own; any other top entry causes
                    // everything from index 1 upward to be popped inclusively, which leaves only
                    // the root. For example, 4 entries pop indices 1 to 3 and keep index 0.
                    if (fInfo.getName() != null && fInfo.getName().equals("FInfo"))
                    {
                        fm.popBackStack();
                    }
                    else {
                        fm.popBackStack(fm.getBackStackEntryAt(1).getId(), androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        try {
            // drawerToggle stays null until the posted setup task has run, hence the guard.
            if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
        }catch (Exception ee){
            ee.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);
        }catch (Exception ee){
            ee.printStackTrace();
        }
        // A Handler created here binds to the main looper. It is also the lock that guards the
        // loading flag, updateLoader and the time service across the startup thread.
        uiHandler = new Handler();
        // appContext holds the activity itself, not the application context, so it can later be
        // cast to MainActivity for the drawer toggle.
        appContext = this;

        AppState.mainActivity = this;

        //EventReceiver
        eventReceiver = new EventReceiver();
        // Registered in onCreate and unregistered in onDestroy. On Android 13 and later the flag
        // keeps broadcasts from other apps out.
        IntentFilter filter = new IntentFilter("com.valbetor.busschedule.EVENTS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, filter);
        }

        // Posted tasks run on the main thread in the order they are posted. The loading view is
        // therefore shown before the toolbar and ad are set up, and the task that hides it runs
        // last. It is posted only after the time service and updateLoader.load have returned on
        // this thread.
        Thread startupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (uiHandler){
                    loading = true;
                }
                try {
                    //Пока мы инициализируем данные, покажем индикатор загрузки
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // loadingView is assigned only here, and the last posted task
                            // dereferences it, relying on post order.
                            loadingView = (LinearLayout)findViewById(R.id.loading_view);
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    });

                    try{
                        // The text is built only for the log line below; any failure while reading
                        // device properties is caught without stopping startup.
                        String infoText = "Debug-infos:";
                        infoText += "\n Version Code: " + Build.VERSION.RELEASE;
                        infoText += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
                        infoText += "\n OS API Level: " + Build.VERSION.SDK_INT;
                        infoText += "\n Serial: " + Build.SERIAL;
                        infoText += "\n ID: " + Build.ID;
                        infoText += "\n ManuFacturer :" + Build.MANUFACTURER;
                        infoText += "\n Board : " + Build.BOARD;
                        infoText += "\n Display : " + Build.DISPLAY;
                        infoText += "\n Hardware : " + Build.HARDWARE;
                        infoText += "\n Type: " + Build.TYPE;
                        infoText += "\n User: " + Build.USER;
                        infoText += "\n Device: " + Build.DEVICE;

                        infoText += "\n Density: " + AppUtils.densityBucket(appContext);
                        infoText += "\n Model (and Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")";



                        Log.v("MainActivity", "Запуск Activity.\n" + infoText);

                    }catch(Exception e){
                        e.printStackTrace();
                    }


                    synchronized (uiHandler){
                        // AppState outlives the activity, so a loader left from an earlier
                        // instance is kept and pointed at this activity instead of being rebuilt.
                        if (AppState.updateLoader == null)
                        {
                            AppState.updateLoader = new UpdateLoader(appContext, uiHandler);

                        }
                        else
                        {
                            AppState.updateLoader.context = appContext;
                        }
                    }

                }catch (Exception ee)
                {
                    ee.printStackTrace();
                }
                // View setup is posted because views may only be touched on the main thread.
                uiHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Initializing Toolbar and setting it as the actionbar
                            toolbar = (Toolbar) findViewById(R.id.toolbar);
                            toolbar.setTitle(R.string.app_title);
                            setSupportActionBar(toolbar);

                            /**
                             *Setup Drawer Toggle of the Toolbar
                             */
                            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                            // The toggle is kept in drawerToggle for the onConfigurationChanged and
                            // onPostCreate paths.
                            androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle((MainActivity) appContext, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
                            // Kept so that onConfigurationChanged and onPostCreate can forward to
                            // it once it exists.
                            drawerToggle = toggle;
                            drawerLayout.addDrawerListener(toggle);
                            toggle.syncState();
                            navigationView = (NavigationView) findViewById(R.id.navigation_view);
                            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                                // This method will trigger on item Click of navigation menu
                                @Override
                                public boolean onNavigationItemSelected(MenuItem menuItem) {
                                    int itemId = menuItem.getItemId();
                                    Log.v("MainActivity", "Menu itemId=" + itemId);
                                    showFragment(itemId);

                                    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                                    drawerLayout.closeDrawer(Gravity.START);
                                    return true;
                                }

                            });

                            // Makes the main tabs the first back-stack entry, which onBackPressed
                            // and action_home treat as the root.
                            showFragment(R.id.nav_main);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adContainer = (RelativeLayout)findViewById(R.id.ad_container);
                        try {
                            adView = new com.google.android.gms.ads.AdView(appContext);
                            adView.setContentDescription(getString(R.string.ad_description));
                            // SMART_BANNER lets the banner width follow the screen width.
                            adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                            adView.setAdUnitId(AppState.adUnitId);
                            MobileAds.initialize(appContext, AppState.adAppId);
                            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The banner is pinned to the top of the container and centered.
                            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            adContainer.addView(adView, relativeParams);

                            // The listener only logs lifecycle events; a failed load leaves the
                            // container without a shown ad.
                            adView.setAdListener(new com.google.android.gms.ads.AdListener(){
                                @Override
                                public void onAdLoaded() {

                                }

                                @Override
                                public void onAdClosed() {
                                    Log.v("MainActivity", "Ad is closed!" );
                                }

                                @Override
                                public void onAdFailedToLoad(int error) {
                                    Log.v("MainActivity", "Ad failed to load! error code: " + error);
                                }

                                @Override
                                public void onAdLeftApplication() {
                                    Log.v("MainActivity", "Ad left application!");
                                }

                                @Override
                                public void onAdOpened() {
                                    super.onAdOpened();
                                }

                            });
                            adView.loadAd(adRequest);
                        }catch(Exception ee){
                            ee.printStackTrace();
                        }
                    }
                });

                synchronized (uiHandler){
                    try {
                        //Получаем настройки пользователя
                        AppState.timeService.init(appContext.getApplicationContext());
                        AppState.timeService.loadSettings();
                        AppState.timeService.loadSavedItems();
                        if (AppState.timeService.events.size() == 0)
                            AppState.timeService.searchNewTime();
                        else
                            AppState.timeService.applySavedItems();
                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }

                try{
                    synchronized (uiHandler){
                        // Runs under the lock, so onDestroy waits for a load in progress before it
                        // stops and discards the loader.
                        AppState.updateLoader.load();
                    }
                    uiHandler.post(new Runnable() {
                       @Override
                       public void run() {
                           loadingView.setVisibility(View.GONE);

                           // The rating dialog is offered only when the API service says it is
                           // time, after the loading view is hidden.
                           if(AppState.apiService.checkRatingPrompt()) {
                               if (ratingDialog == null) ratingDialog = new RatingDialog();

                               // Showing a fragment that is already added throws, so a still-added
                               // copy is dismissed first.
                               if (ratingDialog.isAdded())
                                   ratingDialog.dismiss();
                               ratingDialog.show(getSupportFragmentManager(), "");
                           }

                       }});
                }catch(Exception ee){
                    ee.printStackTrace();
                }
                synchronized (uiHandler){
                    // Lowered after the final UI task is posted, not necessarily after it has run.
                    loading = false;
                }

            }
        });
        startupThread.start();
    }

    /**
     * Releases in order: clears the registration, unregisters the receiver, then under the lock
     * stops the loader, saves and releases the time service, and finally destroys the ad view.
     */
    @Override
    public void onDestroy() {
        try{
            // Clearing this tells the widget providers that they are now responsible for saving
            // and releasing the time service.
            AppState.mainActivity = null;
            unregisterReceiver(eventReceiver);
            // Taken as the startup thread does, which may still be creating the loader.
            synchronized (uiHandler) {
                if (AppState.updateLoader != null) AppState.updateLoader.stop();
                // Nulling the loader makes the next onCreate build a fresh one instead of reusing
                // a stopped loader.
                AppState.updateLoader = null;
                // Saving and releasing are skipped when the service is already released.
                if(!AppState.timeService.isReleased())
                {
                    AppState.timeService.save();
                    AppState.timeService.release();
                }
            }
            if (adView != null) {
                adView.destroy();
            }
        }catch (Exception ee){
            ee.printStackTrace();
        }

        super.onDestroy();

    }

    /**
     * setIntent makes later getIntent calls return this intent. A MAIN_TAB extra selects that tab,
     * but only if the main tabs fragment and its pager already exist; without the extra nothing
     * changes, and the log shows 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null)
        {
            Log.v("MainActivity", "onNewIntent " + intent.getIntExtra("MAIN_TAB", 0));

            if (mainTabsFragment == null) return;

            if (intent.getExtras() != null && intent.getExtras().containsKey("MAIN_TAB")){
                if (mainTabsFragment.viewPager != null) {
                    mainTabsFragment.viewPager.setCurrentItem(intent.getExtras().getInt("MAIN_TAB"));
                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
        int id = item.getItemId();

        // The home button is only handled here when the drawer is open, where it closes the
        // drawer.
        if (id == android.R.id.home) {
            if(drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        }
        // Unlike showFragment, this uses commit, which throws if called after the state has been
        // saved; the exception is caught below.
        if (id == R.id.action_menu) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (menuFragment == null) {
                menuFragment = new MainPagerFragment();
            }
            transaction.replace(R.id.main_content, menuFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.action_info) {
            if (appInfoDialog == null) appInfoDialog = new RetryDialogFragment();

            if (appInfoDialog.isAdded())
                appInfoDialog.dismiss();
            appInfoDialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.action_home) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 1)
                fm.popBackStack(fm.getBackStackEntryAt(1).getId(), androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            toolbar.setTitle(R.string.app_title);
        } else if (id == R.id.action_back) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
            toolbar.setTitle(R.string.app_title);
        } else if (id == R.id.action_share) {

                // Captures the current view, saves it as a file, and shares it through a
                // FileProvider. The authority is the package name plus .provider, and
                // getUriForFile throws if no provider with that authority is declared.
                File file = AppUtils.saveScreenshot(AppUtils.captureView(this));
                if (file.exists()) {

                    Uri contentUri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    startActivity(Intent.createChooser(shareIntent, "Поделится ..."));
            }
        }
        }catch (Exception ee){
            ee.printStackTrace();
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The ad view is paused and resumed along with the activity; it is null until the posted
        // ad task has run.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        try{
            if(drawerToggle != null)
            drawerToggle.syncState();
        }catch (Exception ee){
            ee.printStackTrace();
        }


    }

    @Override
    public void onResume() {

        super.onResume();

        if (adView != null) {
           adView.resume();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Widgets are refreshed when the activity stops, and only if the timetable widget was marked
     * active.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //Обновим виджеты
        if(AppState.timetableWidgetActive)
        {
            // If the widget's bus matches the selected bus, only a data-changed notification is
            // sent; otherwise the 4x2 timetable is rebuilt for AppState.direction.
            if (AppState.timeService.busId == AppState.selectedBusId)
            {
                AppState.timeService.notifyWidgetDataChanged();
            }
            else{
                AppState.timeService.updateWidget4x2Timetable(AppState.direction);
            }
            // The flag is cleared so later stops do nothing until it is set again.
            AppState.timetableWidgetActive = false;
        }
    }

    /**
     * Handles the app's own EVENTS broadcasts on the main thread; an intent without extras, or
     * with empty extras, is ignored.
     */
    class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v("MainActivity", "Событие главного окна");
            Bundle bundle = intent.getExtras();
            if(bundle != null && !bundle.isEmpty())
            {
                bundle.containsKey("service_started");
                //Вывод сообщения
                if (bundle.containsKey("message")){

                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.showWithListener(getSupportFragmentManager(), bundle.getString("message"), null);
                }
                // A showflight extra switches to the flights screen through showFragment, which is
                // why that method commits allowing state loss.
                if (bundle.containsKey("showflight")){
                    showFragment(R.id.nav_flights);
                }
            }

        }
    }
}
