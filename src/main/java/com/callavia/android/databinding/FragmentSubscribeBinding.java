/*
 * Binds the fragment_subscribe layout, whose top view is a NestedScrollView, into one object
 * holding 23 view references. inflate builds the layout and passes its root to bind. bind resolves
 * each id in alphabetical order of field name, assigns each result to its declared widget type,
 * and builds the holder only after all of them are found. The first id that yields nothing is
 * named in a NullPointerException, and no binding is returned.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class FragmentSubscribeBinding implements ViewBinding {
  /**
   * The root is the scroll container itself, and getRoot returns it typed as NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button bSubscribe;

  @NonNull
  public final View bgUpgrade;

  /**
   * Guideline is a View subclass, so it is found by id like the others even though it draws
   * nothing.
   */
  @NonNull
  public final Guideline center;

  @NonNull
  public final ConstraintLayout clList;

  @NonNull
  public final ConstraintLayout clMain;

  @NonNull
  public final ConstraintLayout clUpgrade;

  @NonNull
  public final ImageView ivChevronDetails;

  @NonNull
  public final ImageView ivNewsPlus;

  @NonNull
  public final ImageView ivTop;

  @NonNull
  public final TextView labelUpgradedPlan;

  @NonNull
  public final TextView labelYourPlan;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvOffers;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvDetailsSubtitle;

  @NonNull
  public final TextView tvDetailsTitle;

  @NonNull
  public final TextView tvDisclaimer;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvHeaderDescription;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUpgradedPlan;

  @NonNull
  public final TextView tvYourPlan;

  /**
   * Private, so bind is the only way in and each argument has already been checked for null.
   */
  private FragmentSubscribeBinding(@NonNull NestedScrollView rootView, @NonNull Button bSubscribe,
      @NonNull View bgUpgrade, @NonNull Guideline center, @NonNull ConstraintLayout clList,
      @NonNull ConstraintLayout clMain, @NonNull ConstraintLayout clUpgrade,
      @NonNull ImageView ivChevronDetails, @NonNull ImageView ivNewsPlus,
      @NonNull ImageView ivTop, @NonNull TextView labelUpgradedPlan,
      @NonNull TextView labelYourPlan, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvOffers, @NonNull TextView tvDescription,
      @NonNull TextView tvDetailsSubtitle, @NonNull TextView tvDetailsTitle,
      @NonNull TextView tvDisclaimer, @NonNull TextView tvHeader,
      @NonNull TextView tvHeaderDescription, @NonNull TextView tvPrice, @NonNull TextView tvTitle,
      @NonNull TextView tvUpgradedPlan, @NonNull TextView tvYourPlan) {
    this.rootView = rootView;
    this.bSubscribe = bSubscribe;
    this.bgUpgrade = bgUpgrade;
    this.center = center;
    this.clList = clList;
    this.clMain = clMain;
    this.clUpgrade = clUpgrade;
    this.ivChevronDetails = ivChevronDetails;
    this.ivNewsPlus = ivNewsPlus;
    this.ivTop = ivTop;
    this.labelUpgradedPlan = labelUpgradedPlan;
    this.labelYourPlan = labelYourPlan;
    this.progressBar = progressBar;
    this.rvOffers = rvOffers;
    this.tvDescription = tvDescription;
    this.tvDetailsSubtitle = tvDetailsSubtitle;
    this.tvDetailsTitle = tvDetailsTitle;
    this.tvDisclaimer = tvDisclaimer;
    this.tvHeader = tvHeader;
    this.tvHeaderDescription = tvHeaderDescription;
    this.tvPrice = tvPrice;
    this.tvTitle = tvTitle;
    this.tvUpgradedPlan = tvUpgradedPlan;
    this.tvYourPlan = tvYourPlan;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout params for the root and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root instead of parent. Attaching follows
    // by hand and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_subscribe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscribeBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to that view's id and skips
    // the return. Success never reaches the code after the block.
    missingId: {
      id = R.id.bSubscribe;
      // bSubscribe is checked first, and bgUpgrade follows because uppercase S sorts before
      // lowercase g.
      Button bSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (bSubscribe == null) {
        break missingId;
      }

      id = R.id.bgUpgrade;
      View bgUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (bgUpgrade == null) {
        break missingId;
      }

      id = R.id.center;
      Guideline center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.clList;
      // The three ConstraintLayouts are searched anywhere below the root, so nesting them deeper
      // does not break binding.
      ConstraintLayout clList = ViewBindings.findChildViewById(rootView, id);
      if (clList == null) {
        break missingId;
      }

      id = R.id.clMain;
      ConstraintLayout clMain = ViewBindings.findChildViewById(rootView, id);
      if (clMain == null) {
        break missingId;
      }

      id = R.id.clUpgrade;
      ConstraintLayout clUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (clUpgrade == null) {
        break missingId;
      }

      id = R.id.ivChevronDetails;
      ImageView ivChevronDetails = ViewBindings.findChildViewById(rootView, id);
      if (ivChevronDetails == null) {
        break missingId;
      }

      id = R.id.ivNewsPlus;
      ImageView ivNewsPlus = ViewBindings.findChildViewById(rootView, id);
      if (ivNewsPlus == null) {
        break missingId;
      }

      id = R.id.ivTop;
      ImageView ivTop = ViewBindings.findChildViewById(rootView, id);
      if (ivTop == null) {
        break missingId;
      }

      id = R.id.labelUpgradedPlan;
      TextView labelUpgradedPlan = ViewBindings.findChildViewById(rootView, id);
      if (labelUpgradedPlan == null) {
        break missingId;
      }

      id = R.id.labelYourPlan;
      TextView labelYourPlan = ViewBindings.findChildViewById(rootView, id);
      if (labelYourPlan == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvOffers;
      // bind sets no adapter or layout manager on this list, so the caller has to supply them.
      RecyclerView rvOffers = ViewBindings.findChildViewById(rootView, id);
      if (rvOffers == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvDetailsSubtitle;
      TextView tvDetailsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailsSubtitle == null) {
        break missingId;
      }

      id = R.id.tvDetailsTitle;
      TextView tvDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailsTitle == null) {
        break missingId;
      }

      id = R.id.tvDisclaimer;
      TextView tvDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tvHeaderDescription;
      TextView tvHeaderDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderDescription == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUpgradedPlan;
      TextView tvUpgradedPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvUpgradedPlan == null) {
        break missingId;
      }

      id = R.id.tvYourPlan;
      TextView tvYourPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvYourPlan == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a NestedScrollView and is reached only after all 23
      // lookups pass.
      return new FragmentSubscribeBinding((NestedScrollView) rootView, bSubscribe, bgUpgrade,
          center, clList, clMain, clUpgrade, ivChevronDetails, ivNewsPlus, ivTop,
          labelUpgradedPlan, labelYourPlan, progressBar, rvOffers, tvDescription,
          tvDetailsSubtitle, tvDetailsTitle, tvDisclaimer, tvHeader, tvHeaderDescription, tvPrice,
          tvTitle, tvUpgradedPlan, tvYourPlan);
    }
    // Worked case: if only tvPrice is absent, the 19 lookups before it succeed and the message
    // ends with the id/tvPrice resource name. The four lookups after it are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
