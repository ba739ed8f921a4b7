/*
 * Shows one e-edition page as an image and lays tappable region boxes over it. When a PageModel
 * was given, onViewCreated calls loadPageData, which fetches the page detail JSON, parses it into
 * pageDetail, sizes the container with fitToHeight or fitToWidth, and loads the image through
 * Picasso into target. Each sizing method clears the boxes with removeSegment and then redraws
 * them with drawSegment. On tablets fitting to width, drawSegment reads the percentages that
 * fitToWidth stores. Taps are reported through the listener given to newInstance.
 */
package com.callavia.android.eedition.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.callavia.android.R;
import com.callavia.android.appsetup.config.AppConfig;
import com.callavia.android.databinding.FragmentPageDetailBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.eedition.APIService;
import com.callavia.android.eedition.customview.DoubleClickListener;
import com.callavia.android.eedition.customview.PageTabClickListener;
import com.callavia.android.eedition.model.PageDetail;
import com.callavia.android.eedition.model.PageModel;
import com.callavia.android.eedition.model.Region;
import com.callavia.android.eedition.model.Segment;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.AppUtilKt;
import com.callavia.android.utilities.OpenAssetUtilKt;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PageDetailFragment extends Fragment {

  /**
   * Null until the page request succeeds, and the sizing and drawing methods skip their work while
   * it is null.
   */
  public PageDetail pageDetail;
  public FragmentPageDetailBinding binding;
  /**
   * Base page height: fitToWidth compares the scaled height against it, and getDensityValue
   * divides by it plus 3.
   */
  private final int mHeight = 1620;
  /**
   * Base width: it sets both sides of the initial square container and is the reference width for
   * small pages in fitToWidth.
   */
  private final int mWidth = 800;
  private ImageView imageView;
  private PageTabClickListener pageTabClickListener;
  /**
   * Set once drawSegment has run and cleared by removeSegment, so the boxes are drawn only once
   * per sizing.
   */
  private boolean isDraw = false;
  /**
   * Percentages by which drawSegment stretches region sizes and offsets; only fitToWidth assigns
   * them.
   */
  private Double heightDifference;
  private Double widthDifference;
  private PageModel pageModel;
  /**
   * Set to true by fitToWidth for pages not larger than the base in both dimensions, and nothing
   * here sets it back.
   */
  public boolean isCustomSize = false;

  /**
   * Stores the model and listener straight into fields; with a null model no request is made and
   * only the placeholder shows.
   */
  public static PageDetailFragment newInstance(
      PageModel pageModel, PageTabClickListener pageTabClickListener) {
    PageDetailFragment fragment = new PageDetailFragment();
    fragment.pageModel = pageModel;
    fragment.pageTabClickListener = pageTabClickListener;
    return fragment;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    binding = FragmentPageDetailBinding.inflate(inflater, container, false);
    return binding.getRoot();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The page image is added in code, and drawSegment draws only while it is the container's
    // single child.
    imageView = new ImageView(getContext());

    imageView.setImageResource(R.drawable.default_image);

    binding.imageViewLayout.getLayoutParams().height = mWidth;
    binding.imageViewLayout.getLayoutParams().width = mWidth;

    binding.imageViewLayout.addView(imageView);
    binding.imageViewLayout.requestLayout();

    // Each tap reports a single click, and a tap within 200 ms of the previous one also reports a
    // double click.
    imageView.setOnClickListener(
        new DoubleClickListener() {
          @Override
          public void onDoubleClick() {
            pageTabClickListener.onDoubleClicked();
          }

          @Override
          public void onSingleClick() {
            pageTabClickListener.onSingleClicked();
          }
        });
    if (pageModel != null) {
      loadPageData(pageModel.getId());
    }
  }

  private void loadPageData(String pageId) {
    AnalyticsCollector.INSTANCE.sendScreenEvent("Page " + pageModel.getPage());
    AnalyticsCollector.INSTANCE.sendSegmentScreenEvent("Page " + pageModel.getPage());
    APIService.getPageData(
        pageId,
        new JsonHttpResponseHandler() {

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The response can arrive after the fragment has left its activity, and then nothing
            // is touched.
            if (getActivity() == null) {
              return;
            }
            final Gson gson = new GsonBuilder().create();
            pageDetail = gson.fromJson(String.valueOf(response), PageDetail.class);
            // A detail without resources only hides the spinner, so the container keeps its
            // placeholder size and shows no boxes.
            if (pageDetail.getResources() == null) {
              binding.progressBar.setVisibility(View.GONE);
            } else {
              // Phones always fit to height, and tablets follow the saved preference. Either
              // method redraws the boxes before the image has loaded.
              if (AppUtilKt.isDeviceTablet(requireActivity())) {
                if (Prefs.INSTANCE.isFitToHeight()) {
                  fitToHeight();
                } else {
                  fitToWidth();
                }
              } else {
                fitToHeight();
              }
              String imageUrl;
              // An empty detail image URL falls back to the model's preview URL, and with neither
              // the placeholder image stays.
              if (!pageDetail.getResources().getImageUrl().equalsIgnoreCase(""))
                imageUrl = pageDetail.getResources().getImageUrl();
              else imageUrl = pageModel.getPreview();

              if (imageUrl != null && !imageUrl.equalsIgnoreCase(""))
                Picasso.get().load(imageUrl).into(target);
              else binding.progressBar.setVisibility(View.GONE);
            }
          }

          @Override
          public void onFailure(
              int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            binding.progressBar.setVisibility(View.GONE);
            Log.d("TAG", throwable.toString());
          }
        });
  }

  /**
   * Adds one box per region of every segment, placed by left and top margins, each with a marker
   * icon, tags and a tap listener. It runs only while the container has a single child and isDraw
   * is false. Otherwise it reports onUnSelectedTab, as a second call without removeSegment does.
   * isDraw becomes true even when there are no segments.
   */
  public void drawSegment() {
    if (getContext() == null) return;
    if (binding.imageViewLayout.getChildCount() == 1 && !isDraw) {
      if (pageDetail != null)
        if (pageDetail.getSegments() != null && pageDetail.getSegments().size() > 0)
          for (int segmentIndex = 0; segmentIndex < pageDetail.getSegments().size(); segmentIndex++) {
            Segment segment = pageDetail.getSegments().get(segmentIndex);
            for (int regionIndex = 0; regionIndex < segment.getRegions().size(); regionIndex++) {
              Region region = segment.getRegions().get(regionIndex);
              RelativeLayout positionLayout = new RelativeLayout(requireContext());
              RelativeLayout.LayoutParams params;

              // On tablets fitting to width, each size and margin grows by the percentage from
              // fitToWidth, truncated to a whole percent, e.g. width 100 with widthDifference 35.7
              // gives 100 + 100*35/100 = 135.
              if (AppUtilKt.isDeviceTablet(requireActivity())) {
                // Tablets fitting to height, like phones, use the region's size and offsets
                // unchanged.
                if (Prefs.INSTANCE.isFitToHeight()) {
                  params =
                      new RelativeLayout.LayoutParams(
                          region.getWidth(), region.getHeight());

                  params.setMargins(
                          region.getLeft(),
                          region.getTop(),
                          0,
                          0);
                } else {
                  // scale region size and position by the percentage difference from the base size
                  params =
                          new RelativeLayout.LayoutParams(
                                  (region.getWidth()
                                          + (region.getWidth()
                                          * widthDifference.intValue())
                                          / 100),
                                  region.getHeight()
                                          + (region.getHeight()
                                          * heightDifference.intValue())
                                          / 100);

                  params.setMargins(
                          region.getLeft()
                                  + (region.getLeft() * widthDifference.intValue()) / 100,
                          region.getTop()
                                  + (region.getTop() * heightDifference.intValue()) / 100,
                          0,
                          0);
                }
              } else {
                params =
                        new RelativeLayout.LayoutParams(
                                (region.getWidth()),
                                region.getHeight());

                params.setMargins(
                        region.getLeft(),
                        region.getTop(),
                        0,
                        0);
              }

              positionLayout.setLayoutParams(params);
              positionLayout.setBackground(
                  ContextCompat.getDrawable(requireContext(), R.drawable.rl_bg));
              // The cast needs rl_bg to inflate to a GradientDrawable, whose stroke
              // setClickListener later toggles.
              GradientDrawable drawable = (GradientDrawable) positionLayout.getBackground();
              drawable.mutate(); // only change this instance of the xml, not all components
              drawable.setStroke(2, 0x00000000); // transparent border

              // The plain tag holds the segment id passed to openAsset or the crop dialog, and
              // is_enable_tag records whether the box is selected.
              positionLayout.setTag(segment.getUuid());
              positionLayout.setTag(R.string.is_enable_tag, false);

              // A type of "cutout" in any case, or exactly "image", makes the box open the crop
              // dialog with its region kept; any other or null type opens an article.
              if (segment.getType() != null
                  && (segment.getType().equalsIgnoreCase("cutout")
                      || segment.getType().equals("image"))) {
                positionLayout.setTag(R.string.article_tag, false);
                positionLayout.setTag(R.string.region_tag, region);
              } else positionLayout.setTag(R.string.article_tag, true);

              // The box is a direct child, so the container now has more than one child and
              // drawSegment won't draw again until removeSegment runs.
              positionLayout.addView(addIcon());
              binding.imageViewLayout.addView(positionLayout);
              setClickListener(positionLayout);
            }
          }
      isDraw = true;
    } else pageTabClickListener.onUnSelectedTab();
  }

  /**
   * Builds the 50 by 50 marker pinned to the box's right edge, tinted and 30% opaque. It isn't
   * clickable, so taps reach the box.
   */
  private ImageView addIcon() {
    ImageView imageView = new ImageView(requireContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    imageView.setLayoutParams(params);
    imageView.setClickable(false);
    imageView.setEnabled(false);
    imageView.setImageResource(R.drawable.triangle_top_icon);
    imageView.setColorFilter(Color.parseColor("#4175AA"));
    imageView.setAlpha(.3f); // transparency
    return imageView;
  }

  public void removeSegment() {
    boolean allRemoved = false;
    // remove every non-ImageView child, one per pass, until none remain
    while (!allRemoved) {
      // Removing a view shifts later indexes, so each pass removes one child and rescans from the
      // start. For example, children image, box, box take three passes.
      int childCount = binding.imageViewLayout.getChildCount();
      int index;
      for (index = 0; index < childCount; index++) {
        View child = binding.imageViewLayout.getChildAt(index);
        if (!(child instanceof ImageView)) {
          binding.imageViewLayout.removeView(child);
          break;
        }
      }
      if (index == childCount) allRemoved = true;
    }
    isDraw = false;
  }

  /**
   * Two-tap behaviour for each box: the first tap draws an accent border and marks it selected,
   * and the next tap opens its target, clears the border and unselects it.
   */
  private void setClickListener(RelativeLayout relativeLayout) {

    relativeLayout.setOnClickListener(
        view -> {
          GradientDrawable drawable = (GradientDrawable) relativeLayout.getBackground();
          drawable.mutate(); // only change this instance of the xml, not all components
          if ((boolean) relativeLayout.getTag(R.string.is_enable_tag)) {

            // open the article, or the crop dialog for cutouts and images
            if ((boolean) relativeLayout.getTag(R.string.article_tag)) {
              OpenAssetUtilKt.openAsset(
                  requireContext(), relativeLayout.getTag().toString(), "article", "e_edition", "");
            } else
              pageTabClickListener.onShowCropDialog(pageDetail, relativeLayout.getTag().toString());

            drawable.setStroke(2, 0x00000000); // transparent border

            relativeLayout.setTag(R.string.is_enable_tag, false);
          } else {
            drawable.setStroke(2, AppConfig.INSTANCE.getDefaultAccentColor());
            relativeLayout.setTag(R.string.is_enable_tag, true);
          }
        });
  }

  /**
   * Kept in a field because Picasso holds only a weak reference to a Target.
   */
  private final Target target = new Target() {
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      imageView.setImageBitmap(bitmap);
      binding.progressBar.setVisibility(View.GONE);
      // Passes true when the page has at least one segment, and false otherwise.
      if (pageDetail != null
          && pageDetail.getSegments() != null
          && pageDetail.getSegments().size() > 0)
        pageTabClickListener.onHideShowTabItem(true);
      else pageTabClickListener.onHideShowTabItem(false);
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
      binding.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {}
  };

  /**
   * Ratio of the page's resource height to mHeight plus 3. For example, 3246 gives 3246 / 1623 =
   * 2.0.
   */
  public float getDensityValue() {
    return ((float) pageDetail.getResources().getHeight() / (mHeight + 3));
  }

  /**
   * Sizes the container to 36% of the page's resource size, so 1500 by 3000 becomes 540 by 1080,
   * then redraws the boxes at unscaled region positions.
   */
  public void fitToHeight() {
    if (pageDetail == null) return;
    float per = .36f;
    if ("9a64dcd2-8724-11ef-bb03-8ff3a35fd12a".equals("0c4115c2-7026-11ed-b63a-ebdd009719ad"))
      per = .48f;

    int height = (int) (pageDetail.getResources().getHeight() * per);
    int width = (int) (pageDetail.getResources().getWidth() * per);
    binding.imageViewLayout.getLayoutParams().height = height;
    binding.imageViewLayout.getLayoutParams().width = width;
    binding.imageViewLayout.requestLayout();
    removeSegment();
    drawSegment();
  }

  /**
   * Stretches the container to the screen width, then stores in percent how much larger that is
   * than a reference size, so drawSegment scales regions to match.
   */
  public void fitToWidth() {
    if (pageDetail == null) return;
    float per = .36f;
    if ("9a64dcd2-8724-11ef-bb03-8ff3a35fd12a".equals("0c4115c2-7026-11ed-b63a-ebdd009719ad"))
      per = .48f;
    int height = (int) (pageDetail.getResources().getHeight() * per);
    int width = (int) (pageDetail.getResources().getWidth() * per);

    float aspectRatio = (float) height / width;

    // The layout takes the full screen width and keeps the page's aspect ratio, e.g. a 1000 by
    // 2000 page on a 1080 pixel screen gives aspectRatio 2 and height 2160.
    binding.imageViewLayout.getLayoutParams().height = (int) (getScreenWidth() * aspectRatio);
    binding.imageViewLayout.getLayoutParams().width = getScreenWidth();
    binding.imageViewLayout.requestLayout();
    // The new layout height, screen width times the aspect ratio, and the height matching the
    // 800 pixel base width.
    int layoutHeight = (int) (getScreenWidth() * aspectRatio);
    int baseHeight = (int) (mWidth * aspectRatio);

    // A page whose scaled size beats the base on both sides is measured against that scaled size:
    // 2500 by 5000 gives 900 by 1800 and, on a 1080 screen, 20% each. Smaller pages use the base
    // instead: 1500 by 3000 gives base height 1600, so (2160 - 1600) / 1600 and (1080 - 800) / 800
    // both give 35%.
    if (height > mHeight && width > mWidth) {
      heightDifference = (double) (layoutHeight - height) / height * 100;
      widthDifference = (double) (getScreenWidth() - width) / width * 100;
    } else {
      isCustomSize = true;
      heightDifference = (double) (layoutHeight - baseHeight) / baseHeight * 100;
      widthDifference = (double) (getScreenWidth() - mWidth) / mWidth * 100;
    }

    // The percentages must be set before drawSegment runs, since it reads them in this mode.
    removeSegment();
    drawSegment();
  }

  /**
   * Uses the system display metrics, so this is the full display width rather than the container's
   * width.
   */
  public static int getScreenWidth() {
    return Resources.getSystem().getDisplayMetrics().widthPixels;
  }
}
