/*
 * Shows one e-edition's pages in a swipeable pager, with a thumbnail strip, a tab bar of page
 * actions, sticky ads and paywall checks. onCreate reads the edition id and date from the intent
 * extras, builds the tabs and starts an asynchronous page-list fetch. On success the list is
 * replaced, scanned for the first puzzle page, and then loadData wires the pager adapter, the
 * page-change listener and the thumbnail adapter. Tab taps are routed by tab text, and most
 * actions work on the bitmap or segments of the pager's current PageDetailFragment, which also
 * calls back through PageTabClickListener. pagePosition tracks the shown page and is read by the
 * arrows, ads and puzzle-tab coloring, while verifyAccess gates the arrows on the first page and
 * on every page change.
 */
package com.callavia.android.eedition.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.callavia.android.R;
import com.callavia.android.appsetup.config.CustomizationConfig;
import com.callavia.android.appsetup.config.MonetizationConfig;
import com.callavia.android.base.BaseActivity;
import com.callavia.android.base.ConstantsKt;
import com.callavia.android.databinding.ActivityPageListBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.eedition.APIService;
import com.callavia.android.eedition.adapter.IndicatorAdapter;
import com.callavia.android.eedition.customview.CustomViewPager;
import com.callavia.android.eedition.customview.PageTabClickListener;
import com.callavia.android.eedition.model.PageAsset;
import com.callavia.android.eedition.model.PageDetail;
import com.callavia.android.eedition.model.PageModel;
import com.callavia.android.eedition.model.Region;
import com.callavia.android.eedition.model.Segment;
import com.callavia.android.utilities.AccessControlUtilKt;
import com.callavia.android.utilities.AdUtilKt;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.AppUtilKt;
import com.callavia.android.utilities.PaywallUtilKt;
import com.callavia.android.utilities.PromptUtil;
import com.callavia.android.utilities.UtilKt;
import com.callavia.bloxsdk.AccessControl;

import org.jetbrains.annotations.NotNull;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity will display single edition pages
 */
public class EEditionPagesActivity extends BaseActivity implements PageTabClickListener {

    /**
     * Sent to the page-list request and to the paywall helpers; it stays empty when the intent has
     * no extras, and Bundle.getString returns null if the key is missing.
     */
    private String editionId = "";
    private String editionDate = "";
    /**
     * Replaced as a whole by the fetch result; the pager adapter, the thumbnail adapter and the
     * page label all read this field live, so it must be assigned before loadData runs.
     */
    private ArrayList<PageModel> pageModelArrayList = new ArrayList<>();
    private ImgAdapter imgAdapter;
    private ActivityPageListBinding binding;
    /**
     * Index of the page on screen; the arrows change it before moving the pager, and
     * onPageSelected then overwrites it with the pager's real position.
     */
    private int pagePosition = 0;
    private IndicatorAdapter indicatorAdapter;
    /**
     * Stays -1 until getPuzzleData finds a puzzle page; the puzzle tab is only made visible when
     * isPuzzle is true, so the jump in setHideShowMenu then has a real index.
     */
    private int puzzleFirstPos = -1;
    private boolean isPuzzle;
    private final String TAG = "PageListTAG";
    /**
     * The puzzle tab is always the second tab added in setupTabBar, so index 1 is stable even when
     * the optional share, print and display tabs are left out.
     */
    private final int puzzleTabIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // View binding is inflated before anything else because every later step reads views
        // through binding.
        super.onCreate(savedInstanceState);
        binding = ActivityPageListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Extras must be read before getPageList, which sends editionId to the API.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            editionId = bundle.getString(ConstantsKt.EDITION_ID);
            editionDate = bundle.getString(ConstantsKt.EDITION_DATE);
        }
        setupConfiguration();
        setupTabBar();
        // Asynchronous: the page list stays empty until onSuccess, so the setup below must not
        // depend on pages existing.
        getPageList();
        // all tabs start unselected
        unSelectedTab();
        // The thumbnail strip scrolls sideways and keeps up to 20 item views cached to make
        // scrolling back and forth cheaper.
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setItemViewCacheSize(20);
        binding.recyclerView.setDrawingCacheEnabled(true);
        binding.recyclerView.setDrawingCacheQuality(android.view.View.DRAWING_CACHE_QUALITY_HIGH);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        binding.tvPage.setTextColor(CustomizationConfig.INSTANCE.getNavBarTextColor());
        binding.tvBack.setTextColor(CustomizationConfig.INSTANCE.getNavBarTextColor());
        binding.ivForward.setColorFilter(CustomizationConfig.INSTANCE.getNavBarTextColor());
        binding.ivBackward.setColorFilter(CustomizationConfig.INSTANCE.getNavBarTextColor());
        // The top back image just closes the activity, so onDestroy marks the e-edition as read.
        binding.ivBackImgTop.setOnClickListener(v -> {
            finish();
        });
        // btnShow is only visible after the hide tab has been used, and it brings back the action
        // bar and tab bar.
        binding.btnShow.setOnClickListener(v -> setHideShow(true));
        // On the last page the forward arrow is invisible, and while a paywall blocks the page
        // both arrows are disabled, so this only moves within the list.
        binding.ivForward.setOnClickListener(v -> {
            pagePosition++;
            binding.viewPager.setCurrentItem(pagePosition);
        });
        binding.ivBackward.setOnClickListener(v -> {
            pagePosition--;
            binding.viewPager.setCurrentItem(pagePosition);
        });
        AnalyticsCollector.INSTANCE.sendScreenEvent("EEdition");
    }

    private void setupConfiguration() {
        // requireNonNull throws if the theme supplies no support action bar; the layout's own
        // actionBarPage replaces it.
        Objects.requireNonNull(getSupportActionBar()).hide();
        // this is for initial setup, later it may change dynamically
        binding.actionBarPage.setBackgroundColor(CustomizationConfig.INSTANCE.getNavBarBackgroundColor());
        getWindow().setStatusBarColor(CustomizationConfig.INSTANCE.getNavBarBackgroundColor());
        binding.ivBackImgTop.setColorFilter(CustomizationConfig.INSTANCE.getNavBarTextColor());
    }

    /**
     * Takes the current crop rectangle from the crop view and offers the result in the share
     * dialog.
     */
    public void onBtnDone(View view) {
        Bitmap croppedImage = binding.cropImageView.getCroppedImage();
        showCropDialog(croppedImage);
    }

    /**
     * Invalidating and re-laying out the crop view redraws it with its current image.
     */
    public void onBtnRefresh(View view) {
        binding.cropImageView.invalidate();
        binding.cropImageView.requestLayout();
    }

    /**
     * Leaves crop mode the same way setCropViewVisible(false) does, with the pager shown again and
     * the tabs in unselected colors.
     */
    public void onBtnCancel(View view) {
        unSelectedTab();
        binding.layoutViewPager.setVisibility(View.VISIBLE);
        binding.cropLayout.setVisibility(View.GONE);
        binding.cropImageView.invalidate();
    }

    /**
     * Tabs are added in a fixed order: pages, puzzle, optional share and print, crop, hide,
     * display on tablets only, then live view last. Because of this, getTabCount() - 1 always
     * addresses the live view tab, while the tabs between shift, so selection is matched by text
     * rather than by position.
     */
    private void setupTabBar() {
        binding.tabLayout.removeAllTabs();
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.tab_pages).setIcon(R.drawable.pages));
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.tab_puzzle).setIcon(R.drawable.puzzle));
        if (!CustomizationConfig.INSTANCE.hideEEditionPrintShare()) {
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.tab_share).setIcon(R.drawable.share));
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.tab_print).setIcon(R.drawable.print));
        }
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.tab_crop).setIcon(R.drawable.crop));
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.tab_hide).setIcon(R.drawable.hide));
        if (AppUtilKt.isDeviceTablet(this)) {
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.display).setIcon(R.drawable.display_24));
        }
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.live_view)
                .setIcon(R.drawable.segment_icon));
        binding.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Reselection runs the same handler as selection, so tapping a tab again toggles it; for
        // example, a second tap on pages hides the strip.
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NotNull TabLayout.Tab tab) {
                setHideShowMenu(tab.getText().toString());
            }

            @Override
            public void onTabUnselected(@NotNull TabLayout.Tab tab) {
                Log.d(TAG, "onTabUnselected -> " + tab.getPosition());
            }

            @Override
            public void onTabReselected(@NotNull TabLayout.Tab tab) {
                setHideShowMenu(tab.getText().toString());
            }

        });
    }

    /**
     * Compares the tab text with the localized strings, so tab labels must stay unique. Each
     * branch first leaves crop mode or the thumbnail strip as needed, then runs its action on the
     * current page.
     */
    private void setHideShowMenu(String tabText) {
        if (tabText.equals(getString(R.string.tab_pages))) {
            setCropViewVisible(false);
            // Pages toggles the thumbnail strip, and the tab colors follow it: hiding the strip
            // shows unselected colors, showing it shows selected colors.
            if (binding.recyclerView.getVisibility() == View.VISIBLE) {
                binding.recyclerView.setVisibility(View.GONE);
                unSelectedTab();
            } else {
                selectedTab();
                binding.recyclerView.setVisibility(View.VISIBLE);
            }
        } else if (tabText.equals(getString(R.string.tab_puzzle))) {
            // The puzzle tab is only visible when a puzzle page was found, so puzzleFirstPos is a
            // valid index here; onPageSelected then updates the arrows, the label and the ads.
            binding.viewPager.setCurrentItem(puzzleFirstPos);
            setCropViewVisible(false);
            if (binding.recyclerView.getVisibility() == View.VISIBLE) {
                binding.recyclerView.setVisibility(View.GONE);
            }
        } else if (tabText.equals(getString(R.string.tab_share))) {
            binding.recyclerView.setVisibility(View.GONE);
            setCropViewVisible(false);
            // Shares the full page bitmap; shareBitmap does nothing when there is no current
            // fragment and the bitmap is null.
            shareBitmap(getBitmapFromImageView());
        } else if (tabText.equals(getString(R.string.tab_print))) {
            binding.recyclerView.setVisibility(View.GONE);
            setCropViewVisible(false);
            printData();
        } else if (tabText.equals(getString(R.string.tab_crop))) {
            binding.recyclerView.setVisibility(View.GONE);
            // Crop toggles, so a second tap on crop returns to the pager. Segments drawn by live
            // view are removed so they do not overlap the crop view.
            setCropViewVisible(binding.cropLayout.getVisibility() != View.VISIBLE);
            removeSegment();
        } else if (tabText.equals(getString(R.string.tab_hide))) {
            setCropViewVisible(false);
            setHideShow(false);
        } else if (tabText.equals(getString(R.string.display))) {
            setCropViewVisible(false);
            displayPopup();
        } else if (tabText.equals(getString(R.string.live_view))) {
            binding.recyclerView.setVisibility(View.GONE);
            setCropViewVisible(false);
            // Live view asks the current page fragment to draw its segments over the page image.
            if (getPageDetailFragment() != null) {
                getPageDetailFragment().drawSegment();
            }
        }
    }

    private void removeSegment() {
        if (getPageDetailFragment() != null) {
            getPageDetailFragment().removeSegment();
        }
    }

    /**
     * Hiding removes the action bar and tab bar and switches to a white status bar.
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR makes the status bar icons dark so they stay visible on
     * white. Showing clears the flags back to 0 and restores the nav-bar color. The thumbnail
     * strip is closed in both cases.
     */
    private void setHideShow(boolean isShow) {
        binding.recyclerView.setVisibility(View.GONE);
        if (isShow) {
            unSelectedTab();
            binding.actionBarPage.setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().setStatusBarColor(CustomizationConfig.INSTANCE.getNavBarBackgroundColor());
            binding.tabLayout.setVisibility(View.VISIBLE);
            binding.btnShow.setVisibility(View.GONE);
        } else {
            selectedTab();
            binding.actionBarPage.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
            binding.tabLayout.setVisibility(View.GONE);
            binding.btnShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing crop mode swaps the pager layout for the crop layout and loads the current page
     * bitmap into the crop view. Hiding it only swaps the layouts back.
     */
    private void setCropViewVisible(boolean isVisible) {
        if (isVisible) {
            selectedTab();
            binding.layoutViewPager.setVisibility(View.GONE);
            binding.cropLayout.setVisibility(View.VISIBLE);
            binding.cropImageView.invalidate();
            binding.cropImageView.requestLayout();
            binding.cropImageView.setImageBitmap(getBitmapFromImageView());
        } else {
            unSelectedTab();
            binding.layoutViewPager.setVisibility(View.VISIBLE);
            binding.cropLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be closed by touching outside it, and sharing leaves it open, so only the
     * close button dismisses it.
     */
    private void showCropDialog(Bitmap croppedImage) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_share_layout, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        ImageView imageView = dialogView.findViewById(R.id.imageView);
        Button btnShare = dialogView.findViewById(R.id.btnShare);
        Button btnClose = dialogView.findViewById(R.id.btnClose);
        imageView.setImageBitmap(croppedImage);
        btnShare.setOnClickListener(v -> {
            shareBitmap(croppedImage);
        });
        btnClose.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.show();
    }

    /**
     * The selected color is only used for tabs in the activated state, as defined by
     * getTabIconColorStateList. Afterwards tab visibility is checked again.
     */
    private void selectedTab() {
        binding.tabLayout.setTabTextColors(getTabIconColorStateList(ContextCompat.getColor(this, R.color.selected_tab_color)));
        binding.tabLayout.setTabIconTint(getTabIconColorStateList(ContextCompat.getColor(this, R.color.selected_tab_color)));
        setTabHideShow();
    }

    /**
     * Applies the unselected colors to the tabs
     */
    private void unSelectedTab() {
        binding.tabLayout.setTabTextColors(getTabIconColorStateList(ContextCompat.getColor(this, R.color.un_selected_tab_color)));
        binding.tabLayout.setTabIconTint(getTabIconColorStateList(ContextCompat.getColor(this, R.color.un_selected_tab_color)));
        setTabHideShow();
    }

    /**
     * @param isPuzzlePresent whether the current page is a puzzle page; if so the puzzle tab gets the selected color, otherwise the unselected one
     */
    private void selectPuzzleTab(boolean isPuzzlePresent) {
        // The puzzle tab text and icon are colored directly with a span and a color filter, so
        // this color stays on top of the shared tab color list applied by selectedTab and
        // unSelectedTab.
        SpannableString tabText = new SpannableString(binding.tabLayout.getTabAt(puzzleTabIndex).getText());
        ForegroundColorSpan innerColorSpan = null;
        if (isPuzzlePresent) {
            binding.tabLayout.getTabAt(puzzleTabIndex).getIcon().setColorFilter(getResources().getColor(R.color.selected_tab_color), PorterDuff.Mode.SRC_ATOP);
            innerColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.selected_tab_color));
        } else {
            binding.tabLayout.getTabAt(puzzleTabIndex).getIcon().setColorFilter(getResources().getColor(R.color.un_selected_tab_color), PorterDuff.Mode.SRC_ATOP);
            innerColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.un_selected_tab_color));
        }
        tabText.setSpan(innerColorSpan, 0, tabText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.tabLayout.getTabAt(puzzleTabIndex).setText(tabText);
    }

    /**
     * Runs on every color change and sets which tabs are visible: the last tab is the live view
     * tab, and the puzzle tab depends on isPuzzle.
     */
    private void setTabHideShow() {
        if (getPageDetailFragment() != null) {
            if (getPageDetailFragment().pageDetail != null && (getPageDetailFragment().pageDetail.getSegments() != null && getPageDetailFragment().pageDetail.getSegments().size() > 0)) {
                Objects.requireNonNull(binding.tabLayout.getTabAt(binding.tabLayout.getTabCount() - 1)).view.setVisibility(View.VISIBLE);
            } else {
                Objects.requireNonNull(binding.tabLayout.getTabAt(binding.tabLayout.getTabCount() - 1)).view.setVisibility(View.GONE);
            }
        }
        Objects.requireNonNull(binding.tabLayout.getTabAt(binding.tabLayout.getTabCount() - 1)).view.setVisibility(View.GONE);
        Objects.requireNonNull(binding.tabLayout.getTabAt(puzzleTabIndex)).view.setVisibility(isPuzzle ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDoubleClicked() {
        // A double tap on the page toggles the chrome: if the tab bar is visible it is hidden,
        // otherwise it is shown.
        setHideShow(binding.tabLayout.getVisibility() != View.VISIBLE);
    }

    @Override
    public void onSingleClicked() {
        // A single tap on the page closes the thumbnail strip and sets the tab colors back to
        // unselected.
        unSelectedTab();
        binding.recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onUnSelectedTab() {
        unSelectedTab();
    }

    @Override
    public void onSelectedTab() {
        selectedTab();
    }

    /**
     * Called from the page fragment; when isSelected is true the current fragment is asked to draw
     * its segments.
     */
    @Override
    public void onHideShowTabItem(boolean isSelected) {
        if (isSelected) {
            Objects.requireNonNull(binding.tabLayout.getTabAt(binding.tabLayout.getTabCount() - 1)).view.setVisibility(View.GONE);
            if (getPageDetailFragment() != null) {
                getPageDetailFragment().drawSegment();
            }
        } else {
            Objects.requireNonNull(binding.tabLayout.getTabAt(binding.tabLayout.getTabCount() - 1)).view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShowCropDialog(PageDetail pageDetail, String pageId) {
        // For each cutout segment that has at least one region, cuts its first region out of the
        // current page bitmap and attaches it to the page asset whose id equals the segment's
        // uuid. Region values are converted by dpToPx. For example, on a page without custom size,
        // left 10, top 20, width 100 and height 50 become 27, 55, 277 and 138.
        List<PageAsset> pageAsset = pageDetail.getPageAssets();
        try {
            for (Segment segment : pageDetail.getSegments()) {
                // Each segment has its own try, so a region that falls outside the bitmap, which
                // makes createBitmap throw, skips only that segment.
                try {
                    if (segment.getType().equals("cutout") && segment.getRegions().size() > 0) {
                        Region region = segment.getRegions().get(0);
                        Bitmap bitmap = Bitmap.createBitmap(getBitmapFromImageView(), dpToPx(region.getLeft().intValue()), dpToPx(region.getTop().intValue()), dpToPx(region.getWidth().intValue()), dpToPx(region.getHeight().intValue()));
                        for (PageAsset asset : pageAsset) {
                            if (asset.getId().equals(segment.getUuid())) {
                                asset.setBitmap(bitmap);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The dialog gets all assets, including those that did not get a cutout bitmap.
            DialogEEditionAssets.Companion.create(getSupportFragmentManager(), pageId, pageAsset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one PageDetailFragment per page model and records the primary (visible) fragment.
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only that page is resumed, and the activity
     * reaches it through getCurrentFragment.
     */
    public class ImgAdapter extends FragmentStatePagerAdapter {

        private Fragment mCurrentFragment;
        private final PageTabClickListener pageTabClickListener;

        public ImgAdapter(FragmentManager fm, PageTabClickListener pageTabClickListener) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.pageTabClickListener = pageTabClickListener;
        }

        @Override
        public Fragment getItem(int position) {
            // Every item is a PageDetailFragment, which is what makes the cast in
            // getPageDetailFragment hold.
            return PageDetailFragment.newInstance(pageModelArrayList.get(position), pageTabClickListener);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return pageModelArrayList.size();
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        /**
         * The pager calls this when the visible page settles. mCurrentFragment is null until the
         * first call, so getPageDetailFragment can return null early on.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Finds the first puzzle page; only if one exists is the puzzle tab shown
     */
    private void getPuzzleData() {
        // Stops at the first match. For example, sections [news], [sports], [puzzles], [puzzles]
        // set puzzleFirstPos to 2. If nothing matches, both fields keep their defaults.
        if (pageModelArrayList != null && pageModelArrayList.size() > 0) {
            for (int i = 0; i < pageModelArrayList.size(); i++) {
                List<String> sectionList = pageModelArrayList.get(i).getSection();
                if (sectionList != null && sectionList.size() > 0) {
                    if (sectionList.contains("puzzles")) {
                        puzzleFirstPos = i;
                        isPuzzle = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Check whether the current page is a puzzle page
     *
     * @return true if the page's sections contain puzzles, otherwise false
     */
    private boolean isPuzzleExist() {
        // Reads the page at pagePosition, so the list must be non-empty and pagePosition in range;
        // it is only called when isPuzzle is true, which implies at least one page exists.
        List<String> sectionList = pageModelArrayList.get(pagePosition).getSection();
        if (sectionList != null && sectionList.size() > 0) {
            return sectionList.contains("puzzles");
        }
        return false;
    }

    // load all the data once the page list has been fetched
    private void loadData() {
        // The adapter must be created after pageModelArrayList has been replaced, because getCount
        // and getItem read that field.
        imgAdapter = new ImgAdapter(getSupportFragmentManager(), this);
        binding.viewPager.setAdapter(imgAdapter);
        binding.viewPager.setCurrentItem(0);
        if (!pageModelArrayList.isEmpty()) {
            // isOpen is true only for this first-page check and in onResume; page changes pass
            // false.
            verifyAccess(pageModelArrayList.get(0), true);
        }
        loadStickyAds();

        // the puzzle tab color only needs to follow the current page when the edition has puzzles
        if (isPuzzle) {
            selectPuzzleTab(isPuzzleExist());
        }

        binding.viewPager.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The access check uses the newly selected page before pagePosition is updated, so
                // the arrows are enabled or disabled for that page.
                verifyAccess(pageModelArrayList.get(position), false);
                pagePosition = position;
                // The label is one-based; for example, position 4 of a 12-page edition shows as
                // page 5/12.
                binding.tvPage.setText(getResources().getString(R.string.page) + " " + (position + 1) + "/" + pageModelArrayList.size());
                indicatorAdapter.setSelectedIndex(position);
                indicatorAdapter.notifyDataSetChanged();
                binding.recyclerView.scrollToPosition(position);
                binding.recyclerView.setVisibility(View.GONE);
                unSelectedTab();
                // Any page change closes the strip and crop mode and resets the tab colors, so
                // actions always start on the page now shown.
                setCropViewVisible(false);
                loadStickyAds();
                binding.ivForward.setVisibility(View.VISIBLE);
                binding.ivBackward.setVisibility(View.VISIBLE);
                // On the last page the forward arrow is hidden and on the first page the back
                // arrow is hidden; with only one page, both are hidden.
                if (pagePosition == pageModelArrayList.size() - 1) {
                    binding.ivForward.setVisibility(View.INVISIBLE);
                }
                if (pagePosition == 0) {
                    binding.ivBackward.setVisibility(View.INVISIBLE);
                }
                if (isPuzzle) {
                    selectPuzzleTab(isPuzzleExist());
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        binding.progressBar.setVisibility(View.GONE);
        // Tapping a thumbnail only moves the pager; onPageSelected then updates the rest of the
        // screen.
        IndicatorAdapter.Callback callback = index -> {
            binding.viewPager.setCurrentItem(index);
        };
        indicatorAdapter = new IndicatorAdapter(this, pageModelArrayList, callback);
        binding.recyclerView.setAdapter(indicatorAdapter);
        binding.tvPage.setText(getResources().getString(R.string.page) + " 1/" + pageModelArrayList.size());
        binding.ivBackward.setVisibility(View.INVISIBLE);
        // The forward arrow starts visible only when there are at least 2 pages.
        binding.ivForward.setVisibility(pageModelArrayList.size() < 2 ? View.INVISIBLE : View.VISIBLE);
    }

    private void printData() {
        PrintHelper photoPrinter = new PrintHelper(this);
        // SCALE_MODE_FIT scales the whole page onto the paper without cropping it; if there is no
        // bitmap, nothing is printed.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        Bitmap bitmap = getBitmapFromImageView();
        if (bitmap != null) {
            photoPrinter.printBitmap("image", bitmap);
        }
    }

    /**
     * The bitmap is written to the cache through getImageUri and sent as a JPEG stream in the
     * system chooser.
     */
    private void shareBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Uri uri = getImageUri(bitmap);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
        }
    }

    private Bitmap getBitmapFromImageView() {
        if (getPageDetailFragment() != null) {
            // Takes the bitmap from the first child of the current fragment's image layout, and
            // returns null when no page fragment is current yet.
            ImageView imageView = (ImageView) getPageDetailFragment().binding.imageViewLayout.getChildAt(0);
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            return drawable.getBitmap();
        }
        return null;
    }

    private Uri getImageUri(Bitmap inImage) {
        Uri uri = null;
        // Every call overwrites the same capture_image.jpg in cache/images, so only the most
        // recent shared image is kept on disk.
        File imagePath = new File(getCacheDir(), "images");
        try {
            imagePath.mkdirs();
            File file = new File(imagePath, "capture_image.jpg");

            FileOutputStream outputStream = new FileOutputStream(file);
            // JPEG quality 100 is the maximum, which keeps the shared page as sharp as the format
            // allows.
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            // FileProvider.getUriForFile needs an authority that matches a provider declared by
            // the app; on any failure the exception is caught and null is returned.
            uri = FileProvider.getUriForFile(getApplicationContext(), "com.example.news.fileprovider", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Shows the sticky ad on every page that is a multiple of the configured ad interval;
     * the close button hides it
     */
    private void loadStickyAds() {
        // An interval of 0 or less turns this off entirely and leaves the ad view as it is. For
        // example, with interval 3 the banner appears at positions 2, 5 and 8 (pages 3, 6 and 9).
        int interval = MonetizationConfig.INSTANCE.getEEditionAdInterval();
        if (interval > 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.btnShow.getLayoutParams();
            if ((pagePosition + 1) % interval == 0) {
                try {
                    // btnShow's bottom margin is raised to 100dp so it sits above the banner, and
                    // closing the ad puts it back to 30dp.
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, UtilKt.dpToPx(100F, this));
                    AdUtilKt.showBannerAd(binding.includeAd, MonetizationConfig.INSTANCE.getEEditionAdUnit());
                    binding.includeAd.imageCloseAds.setOnClickListener(view ->
                    {
                        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, UtilKt.dpToPx(30F, this));
                        binding.includeAd.getRoot().setVisibility(View.GONE);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                binding.includeAd.getRoot().setVisibility(View.GONE);
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, UtilKt.dpToPx(30F, this));
            }
        }
    }

    /**
     * Get the pages for the given edition id
     */
    private void getPageList() {
        // The progress bar stays visible until loadData hides it, or until a parse error or failed
        // request does.
        binding.progressBar.setVisibility(View.VISIBLE);
        APIService.getPageList(editionId, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("pages");
                    Gson gson = new Gson();
                    // The whole list is replaced, so the puzzle scan and loadData must run
                    // afterwards and in this order. Any parse error is caught, and hides the
                    // progress bar as a failure does.
                    pageModelArrayList = gson.fromJson(String.valueOf(jsonArray), new TypeToken<ArrayList<PageModel>>() {
                    }.getType());
                    getPuzzleData();
                    // The puzzle tab is shown or hidden before loadData, because loadData only
                    // colors it when isPuzzle is true.
                    Objects.requireNonNull(binding.tabLayout.getTabAt(puzzleTabIndex)).view.setVisibility(isPuzzle ? View.VISIBLE : View.GONE);
                    loadData();
                } catch (Exception e) {
                    e.printStackTrace();
                    binding.progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                binding.progressBar.setVisibility(View.GONE);
            }
        });
    }

    private int dpToPx(float dp) {
        // Multiplies by the fragment's own density when it reports a custom size, and by the fixed
        // factor 2.775 otherwise; the int cast truncates, so 20 becomes 55, not 56.
        return (int) (dp * ((getPageDetailFragment() != null && getPageDetailFragment().isCustomSize) ? getPageDetailFragment().getDensityValue() : 2.775f));
    }

    private PageDetailFragment getPageDetailFragment() {
        // Returns null until loadData has created the adapter and the pager has set a primary
        // item.
        if (imgAdapter != null) {
            return (PageDetailFragment) imgAdapter.getCurrentFragment();
        }
        return null;
    }

    private ColorStateList getTabIconColorStateList(int activeColor) {
        // Two states: activated tabs get activeColor and all other tabs get the unselected color,
        // so unSelectedTab makes both states the same color.
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_activated}, new int[]{-android.R.attr.state_activated}}, new int[]{activeColor, ContextCompat.getColor(this, R.color.un_selected_tab_color)});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity checks access again for the first page with isOpen true, as
        // loadData does. On the first launch the list is still empty, so the check waits for the
        // fetch.
        if (!pageModelArrayList.isEmpty()) {
            verifyAccess(pageModelArrayList.get(0), true);
        }
    }

    private void verifyAccess(PageModel pageModel, boolean isOpen) {
        AccessControl.Result accessControl = AccessControlUtilKt.verifyEdition(editionDate, pageModel, isOpen);
        // Full access or a nag paywall keeps navigation enabled and hides the restricted overlay.
        // A nag without access then shows an upgrade message, while other cases show a meter
        // message only if the message is non-empty.
        if (accessControl.getAccess() || AccessControlUtilKt.isNagPaywall(accessControl)) {
            binding.ivForward.setEnabled(true);
            binding.ivForward.setAlpha(1f);
            binding.ivBackward.setEnabled(true);
            binding.ivBackward.setAlpha(1f);
            binding.clRestricted.clRestricted.setVisibility(View.GONE);
            if (!accessControl.getAccess() && AccessControlUtilKt.isNagPaywall(accessControl)) {
                PaywallUtilKt.showUpgradeMessage(binding.clRestricted, accessControl, editionId);
            } else if (accessControl.getMessage() != null && !accessControl.getMessage().isEmpty()) {
                PaywallUtilKt.showMeterMessage(binding.clRestricted, accessControl);
            }
        } else {
            // A blocking paywall disables both arrows and dims them to 0.3 alpha.
            PaywallUtilKt.showPaywall(binding.clRestricted, accessControl, editionId);
            binding.ivForward.setEnabled(false);
            binding.ivForward.setAlpha(0.3f);
            binding.ivBackward.setEnabled(false);
            binding.ivBackward.setAlpha(0.3f);
        }
    }

    private void displayPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.btn_display_popup, null);

        // The popup is focusable, so it takes touches and closes on outside taps. It is anchored
        // at the bottom right, 20px from the edge and the tab bar's height plus 80px from the
        // bottom.
        PopupWindow popUpWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popUpWindow.showAtLocation(binding.tabLayout, Gravity.BOTTOM | Gravity.RIGHT, 20, binding.tabLayout.getHeight() + 80);

        TextView txtFitToHeight = popUpView.findViewById(R.id.txtFitToHeight);
        TextView txtFitToWidth = popUpView.findViewById(R.id.txtFitToWidth);
        ImageView imgFitToHeight = popUpView.findViewById(R.id.imgFitToHeight);
        ImageView imgFitToWidth = popUpView.findViewById(R.id.imgFitToWidth);

        // The stored preference decides which option is highlighted in blue when the popup opens.
        boolean isFitToHeight = Prefs.INSTANCE.isFitToHeight();
        if (isFitToHeight) {
            txtFitToHeight.setTextColor(ContextCompat.getColor(this, R.color.blue));
            imgFitToHeight.setColorFilter(ContextCompat.getColor(this, R.color.blue));
        } else {
            txtFitToWidth.setTextColor(ContextCompat.getColor(this, R.color.blue));
            imgFitToWidth.setColorFilter(ContextCompat.getColor(this, R.color.blue));
        }
        txtFitToHeight.setOnClickListener(view -> {
            // The choice is saved to Prefs before it is applied to the current page, so later
            // pages can use the same setting.
            Prefs.INSTANCE.setFitToHeight(true);
            if (getPageDetailFragment() != null) {
                getPageDetailFragment().fitToHeight();
            }
            popUpWindow.dismiss();
        });
        txtFitToWidth.setOnClickListener(view -> {
            Prefs.INSTANCE.setFitToHeight(false);
            if (getPageDetailFragment() != null) {
                getPageDetailFragment().fitToWidth();
            }
            popUpWindow.dismiss();
        });
    }

    @Override
    protected void onDestroy() {
        // The e-edition is marked as read whenever the activity is destroyed, however the user
        // leaves it.
        PromptUtil.INSTANCE.setEEditionRead(true);
        super.onDestroy();
    }

}
