/*
 * Main screen after login: a four-page pager, bound both ways to a tab bar, with a toolbar title
 * and a refresh menu item that follow the selected tab. Choosing a tab, by tap or swipe, runs
 * updateTitleAndMenu, which sets the title and shows refresh only on the first two tabs. Sync
 * begin and finish notifications swap the refresh item's action view for a progress bar while any
 * fetch runs. A keyboard listener hides the tab bar while the keyboard is open. All view lookups
 * go through findCachedView, so setContentView must run before any setup.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds.ViewId;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.network.SyncManager;
import uk.co.zenvinex.android.whatsnew.fragments.AccountFragment;
import uk.co.zenvinex.android.whatsnew.fragments.AllSubmissionsFragment;
import uk.co.zenvinex.android.whatsnew.fragments.MySubmissionsFragment;
import uk.co.zenvinex.android.whatsnew.fragments.SubmitFragment;
import uk.co.zenvinex.android.whatsnew.models.KeyboardVisibilityListener;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

public final class TabActivity extends AppCompatActivity {
   
   /**
    * Set in onCreateOptionsMenu; until the menu exists it is null and every update to it is
    * skipped.
    */
   private MenuItem refreshItem;
   /**
    * Progress bar used as the refresh item's action view while fetching; inflated together with
    * the menu.
    */
   private View progressView;
   /**
    * Attached in initWatcher and detached in onDestroy.
    */
   private KeyboardVisibilityListener watcher;
   /**
    * Maps view id to view; created lazily on the first findCachedView call.
    */
   private HashMap viewCache;
   private final String tag = TabActivity.class.getSimpleName();
   
   /**
    * Fades the view towards alpha 1 when visibility is View.VISIBLE and towards 0 for any
    * other value; the listener applies the same visibility again when the fade ends.
    */
   private void animateViewVisibility(View view, int visibility, int duration) {
      // Any visibility other than VISIBLE, such as GONE or INVISIBLE, fades towards fully
      // transparent.
      int alpha = (visibility == View.VISIBLE) ? 1 : 0;
      view.setVisibility(visibility);
      view.animate().setDuration(duration).alpha(alpha).setListener(new FadeOutListener(view, visibility));
   }
   
   private void updateRefreshVisibility(Integer selectedTab) {
      // Positions of the all-submissions and my-submissions pages, the only tabs where refresh is
      // offered.
      Integer[] refreshTabs = new Integer[] { 0, 1 };
      if (refreshItem != null) {
         int selected;
         // A null tab means the tab bar's current selection, which is what onCreateOptionsMenu
         // asks for by passing null.
         if (selectedTab != null) {
            selected = selectedTab.intValue();
         } else {
            TabLayout tabLayout = (TabLayout) this.findCachedView(ViewId.tabLayout);
            Intrinsics.checkExpressionValueIsNotNull(tabLayout, "tabLayout");
            selected = tabLayout.getSelectedTabPosition();
         }
         
         // Example: selected 2 (submit) is not in {0, 1}, so refresh is hidden; selected 1 shows
         // it.
         refreshItem.setVisible(ArraysKt.contains(refreshTabs, Integer.valueOf(selected)));
      }
   }
   
   /**
    * Keeps title and refresh item in step for one tab index; called from the tab listener and from
    * selectTab.
    */
   private void updateTitleAndMenu(Integer selectedTab) {
      setTitle((CharSequence) tabTitle(selectedTab));
      this.updateRefreshVisibility(selectedTab);
   }
   
   private void selectTab(int index) {
      TabLayout.Tab tab = ((TabLayout) this.findCachedView(ViewId.tabLayout)).getTabAt(index);
      if (tab != null) {
         tab.select();
      }
      // TabLayout fires onTabSelected only when the selection changes, so the title is set
      // directly here as well, which covers a tab that was already selected.
      updateTitleAndMenu(index);
   }
   
   private void updateActionView() {
      (new Handler(Looper.getMainLooper())).post((Runnable) (new Runnable() {
         public final void run() {
            if (TabActivity.this.refreshItem != null) {
               MenuItem localItem = TabActivity.this.refreshItem;
               // A null action view returns the item to its normal icon; while any fetch runs the
               // progress bar replaces it. Before the menu inflates progressView, null is set
               // either way.
               localItem.setActionView((View) (SyncManager.INSTANCE.isAnyFetching() ? TabActivity.this.progressView : null));
            }
            
         }
      }));
   }
   
   /**
    * Same null rule as updateRefreshVisibility; the indices match the page order in
    * TabPagerAdapter.
    */
   private String tabTitle(Integer tabNum) {
      int tab;
      if (tabNum != null) {
         tab = tabNum.intValue();
      } else {
         TabLayout tabLayout = (TabLayout) this.findCachedView(ViewId.tabLayout);
         Intrinsics.checkExpressionValueIsNotNull(tabLayout, "tabLayout");
         tab = tabLayout.getSelectedTabPosition();
      }
      
      String title;
      switch (tab) {
         case 0:
            title = this.getString(R.string.all_submissions);
            Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.all_submissions)");
            return title;
         case 1:
            title = this.getString(R.string.my_submissions);
            Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.my_submissions)");
            return title;
         case 2:
            title = this.getString(R.string.submit);
            Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.submit)");
            return title;
         case 3:
            title = this.getString(R.string.account);
            Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.account)");
            return title;
         default:
            // Fallback for any index outside 0 to 3, such as -1 when no tab is selected.
            return "WhatsNew";
      }
   }
   
   private void setupViewPager() {
      ViewPager viewPager = (ViewPager) this.findCachedView(ViewId.viewPager);
      Intrinsics.checkExpressionValueIsNotNull(viewPager, "viewPager");
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "supportFragmentManager");
      // The listeners below link pager and tab bar both ways: swipes move the tab indicator, tab
      // taps move the pager, and a third listener updates title and menu.
      viewPager.setAdapter((PagerAdapter) (new TabPagerAdapter(fragmentManager)));
      ((ViewPager) this.findCachedView(ViewId.viewPager)).addOnPageChangeListener((ViewPager.OnPageChangeListener) (new TabLayout.TabLayoutOnPageChangeListener((TabLayout) this.findCachedView(ViewId.tabLayout))));
      ((TabLayout) this.findCachedView(ViewId.tabLayout)).addOnTabSelectedListener((TabLayout.OnTabSelectedListener) (new TabLayout.ViewPagerOnTabSelectedListener((ViewPager) this.findCachedView(ViewId.viewPager))));
      ((TabLayout) this.findCachedView(ViewId.tabLayout)).addOnTabSelectedListener((TabLayout.OnTabSelectedListener) (new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            // A null tab makes updateTitleAndMenu fall back to the current selection.
            TabActivity.this.updateTitleAndMenu(tab != null ? Integer.valueOf(tab.getPosition()) : null);
         }
         
         @Override
         public void onTabUnselected(TabLayout.Tab tab) {}
         
         @Override
         public void onTabReselected(TabLayout.Tab tab) {}
      }));
      // Opens on the submit page (index 2), and this call also sets its title.
      this.selectTab(2);
   }
   
   private final void initWatcher() {
      // Hides the tab bar while the listener reports true, shows it otherwise
      final class TabLayoutVisibilityCallback extends Lambda implements Function1 {
         TabLayoutVisibilityCallback() {
            // Arity 1 matches the single Boolean argument that Function1 receives.
            super(1);
         }
         
         @Override
         public Object invoke(Object value) {
            onKeyboardVisibilityChanged(((Boolean) value).booleanValue());
            return Unit.INSTANCE;
         }
         
         public final void onKeyboardVisibilityChanged(boolean keyboardVisible) {
            // An open keyboard hides the tab bar (GONE) and a closed one shows it; the 1 ms
            // duration makes the fade practically instant.
            int visibility = keyboardVisible ? View.GONE : View.VISIBLE;
            TabActivity.this.animateViewVisibility((View) TabActivity.this.findCachedView(ViewId.tabLayout), visibility, 1);
         }
      }
      Function1 callback = (Function1) (new TabLayoutVisibilityCallback());
      this.watcher = new KeyboardVisibilityListener(callback);
      KeyboardVisibilityListener currentWatcher = this.watcher;
      if (currentWatcher != null) {
         // Callbacks begin once the watcher is attached to this activity; onDestroy detaches the
         // same instance.
         currentWatcher.attach((Activity) this);
      }
      
   }
   
   private void registerListeners() {
      final class BeginFetchingObserver extends Lambda implements Function1 {
         BeginFetchingObserver() {
            super(1);
         }
         
         @Override
         public Object invoke(Object value) {
            onBeginFetching((Map) value);
            return Unit.INSTANCE;
         }
         
         /**
          * The info map is ignored: the progress state is read from SyncManager itself, so begin
          * and finish do the same work.
          */
         public final void onBeginFetching(Map<String, ? extends Object> info) {
            TabActivity.this.updateActionView();
         }
      }
      // Observers are keyed by the SyncManager action names, with this activity passed as the
      // owner.
      NotificationCenter.INSTANCE
         .addObserver(this, SyncManager.INSTANCE.getBeginFetchingAction(), (Function1) (new BeginFetchingObserver()));
      final class FinishFetchingObserver extends Lambda implements Function1 {
         FinishFetchingObserver() {
            super(1);
         }
         
         @Override
         public Object invoke(Object value) {
            onFinishFetching((Map) value);
            return Unit.INSTANCE;
         }
         
         public final void onFinishFetching(Map<String, ? extends Object> info) {
            TabActivity.this.updateActionView();
         }
      }
      NotificationCenter.INSTANCE
         .addObserver(this, SyncManager.INSTANCE.getFinishFetchingAction(), (Function1) (new FinishFetchingObserver()));
      // Sets the action view once at startup, which covers a sync already running before the
      // observers were added.
      this.updateActionView();
   }
   
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before any findCachedView call, and every setup step below relies on it.
      this.setContentView(R.layout.activity_tab);
      // Without login this screen only hands on to LoginActivity and skips the setup below.
      if (!ApiClient.INSTANCE.isLoggedIn()) {
         Intent intent = new Intent((Context) this, LoginActivity.class);
         intent.putExtra(LoginActivity.Companion.getExtraKey(), true);
         this.startActivity(intent);
         // Finishing removes this screen so the back button does not return to it.
         this.finish();
         return;
      }
      
      // The pager is set up first so that selectTab can set the title; the sync listeners and the
      // keyboard watcher follow.
      this.setupViewPager();
      this.registerListeners();
      this.initWatcher();
   }
   
   public boolean onCreateOptionsMenu(Menu menu) {
      Intrinsics.checkParameterIsNotNull(menu, "menu");
      this.getMenuInflater().inflate(R.menu.menu_tab, menu);
      // Kept so that later tab changes and sync changes can update it.
      refreshItem = menu.findItem(R.id.action_refresh);
      // Null makes it read the tab already selected, because the menu may be built after selectTab
      // has run.
      this.updateRefreshVisibility(null);
      Object systemService = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // If the service is not a LayoutInflater, progressView stays null and no progress bar is
      // ever shown.
      LayoutInflater inflater = (LayoutInflater) (systemService instanceof LayoutInflater ? systemService : null);
      if (inflater != null) {
         // Inflated without a parent so it can stand alone as an action view.
         progressView = inflater.inflate(R.layout.menu_item_progress_bar, null);
      }
      
      return true;
   }
   
   protected void onDestroy() {
      super.onDestroy();
      KeyboardVisibilityListener currentWatcher = this.watcher;
      if (currentWatcher != null) {
         currentWatcher.detach();
      }
      
   }
   
   public boolean onOptionsItemSelected(MenuItem item) {
      Integer itemId = item != null ? item.getItemId() : null;
      boolean handled = true;
      // The refresh item starts a sync of everything; in Kotlin's default-argument helper, mask 1
      // leaves the first parameter at its default callback.
      if (itemId != null && itemId.intValue() == R.id.action_refresh) {
         // Sync with the default callback
         SyncManager.syncAll$default(SyncManager.INSTANCE, null, 1, null);
      } else {
         // Any other item goes to the base handling, and its result is returned.
         handled = super.onOptionsItemSelected(item);
      }
      
      return handled;
   }
   
   public View findCachedView(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }
      
      View view = (View) this.viewCache.get(Integer.valueOf(viewId));
      // A missing entry or a stored null both lead to a fresh findViewById, so an id absent from
      // the layout is searched again on every call.
      if (view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(Integer.valueOf(viewId), view);
      }
      
      return view;
   }
   
   /**
    * getItem builds a new fragment per position; FragmentPagerAdapter keeps created fragments in
    * the manager and normally asks again only for a position that has none yet.
    */
   public final class TabPagerAdapter extends FragmentPagerAdapter {
      public Fragment getItem(int position) {
         switch (position) {
            case 0:
               return new AllSubmissionsFragment();
            case 1:
               return new MySubmissionsFragment();
            case 2:
               return new SubmitFragment();
            case 3:
               return new AccountFragment();
            default:
               // Only positions 0 to 3 exist, matching the count of 4 returned by getCount().
               throw new RuntimeException("Unexpected tab position " + position + ".");
         }
      }
      
      public int getCount() {
         // Must equal the number of cases in getItem, or the pager would request a position that
         // throws.
         return 4;
      }
      
      public TabPagerAdapter(FragmentManager fragmentManager) {
         super(fragmentManager);
         Intrinsics.checkParameterIsNotNull(fragmentManager, "fragmentManager");
      }
   }
}
