/*
 * Holds typed references to the activity_video_list layout: its ConstraintLayout root plus
 * eighteen children, one of which is wrapped in a nested LayoutRestrictedBinding instead of being
 * held as a raw view. Callers either inflate the layout, which ends in bind, or pass an already
 * inflated root straight to bind. bind looks up each child by id in a fixed order and stops at the
 * first one absent, throwing an exception that names it. The private constructor runs only after
 * every lookup has passed, so each looked-up view is non-null once an instance exists.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class ActivityVideoListBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clDescription;

  @NonNull
  public final ConstraintLayout clMain;

  /**
   * Not a raw view but a binding over the sub-layout whose root carries the clRestricted id; that
   * sub-layout's children are reached through this object.
   */
  @NonNull
  public final LayoutRestrictedBinding clRestricted;

  @NonNull
  public final ImageView ivBookmark;

  @NonNull
  public final ImageView ivFullScreen;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final ImageView ivRepeat;

  @NonNull
  public final ImageView ivShare;

  @NonNull
  public final ImageView ivShuffle;

  @NonNull
  public final RecyclerView rvVideos;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvFlags;

  @NonNull
  public final TextView tvMore;

  @NonNull
  public final TextView tvSource;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View vShade;

  @NonNull
  public final PlayerView videoView;

  /**
   * Only bind calls this, after all lookups succeed, so every argument arrives non-null and in the
   * same order as the fields.
   */
  private ActivityVideoListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clDescription, @NonNull ConstraintLayout clMain,
      @NonNull LayoutRestrictedBinding clRestricted, @NonNull ImageView ivBookmark,
      @NonNull ImageView ivFullScreen, @NonNull ImageView ivMore, @NonNull ImageView ivRepeat,
      @NonNull ImageView ivShare, @NonNull ImageView ivShuffle, @NonNull RecyclerView rvVideos,
      @NonNull TextView tvDate, @NonNull TextView tvDescription, @NonNull TextView tvFlags,
      @NonNull TextView tvMore, @NonNull TextView tvSource, @NonNull TextView tvTitle,
      @NonNull View vShade, @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.clDescription = clDescription;
    this.clMain = clMain;
    this.clRestricted = clRestricted;
    this.ivBookmark = ivBookmark;
    this.ivFullScreen = ivFullScreen;
    this.ivMore = ivMore;
    this.ivRepeat = ivRepeat;
    this.ivShare = ivShare;
    this.ivShuffle = ivShuffle;
    this.rvVideos = rvVideos;
    this.tvDate = tvDate;
    this.tvDescription = tvDescription;
    this.tvFlags = tvFlags;
    this.tvMore = tvMore;
    this.tvSource = tvSource;
    this.tvTitle = tvTitle;
    this.vShade = vShade;
    this.videoView = videoView;
  }

  /**
   * Narrows the interface's View return type to ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container and the caller must add getRoot() to the hierarchy itself.
   */
  @NonNull
  public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root's layout params suit that container.
   * Attaching always happens separately through addView, and only when attachToParent is true,
   * which therefore needs a non-null parent.
   */
  @NonNull
  public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, or the cast at the constructor call throws
   * ClassCastException after all lookups have already run. Lookups search the views below
   * rootView.
   */
  @NonNull
  public static ActivityVideoListBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the first missing one.
    int id;
    // Each failed lookup breaks out of this block to the throw below. The block's last statement
    // returns, so reaching the code after the block always means some view was missing.
    missingId: {
      id = R.id.clDescription;
      ConstraintLayout clDescription = ViewBindings.findChildViewById(rootView, id);
      if (clDescription == null) {
        break missingId;
      }

      id = R.id.clMain;
      ConstraintLayout clMain = ViewBindings.findChildViewById(rootView, id);
      if (clMain == null) {
        break missingId;
      }

      id = R.id.clRestricted;
      // Looked up as a plain View because the nested binding, not this one, knows that
      // sub-layout's type and children.
      View clRestricted = ViewBindings.findChildViewById(rootView, id);
      if (clRestricted == null) {
        break missingId;
      }
      // Runs the nested binding's own lookups before ivBookmark is checked, so any failure there
      // propagates from this call instead of from the throw at the end of this method.
      LayoutRestrictedBinding binding_clRestricted = LayoutRestrictedBinding.bind(clRestricted);

      id = R.id.ivBookmark;
      ImageView ivBookmark = ViewBindings.findChildViewById(rootView, id);
      if (ivBookmark == null) {
        break missingId;
      }

      id = R.id.ivFullScreen;
      ImageView ivFullScreen = ViewBindings.findChildViewById(rootView, id);
      if (ivFullScreen == null) {
        break missingId;
      }

      id = R.id.ivMore;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ivRepeat;
      ImageView ivRepeat = ViewBindings.findChildViewById(rootView, id);
      if (ivRepeat == null) {
        break missingId;
      }

      id = R.id.ivShare;
      ImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.ivShuffle;
      ImageView ivShuffle = ViewBindings.findChildViewById(rootView, id);
      if (ivShuffle == null) {
        break missingId;
      }

      id = R.id.rvVideos;
      RecyclerView rvVideos = ViewBindings.findChildViewById(rootView, id);
      if (rvVideos == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvFlags;
      TextView tvFlags = ViewBindings.findChildViewById(rootView, id);
      if (tvFlags == null) {
        break missingId;
      }

      id = R.id.tvMore;
      TextView tvMore = ViewBindings.findChildViewById(rootView, id);
      if (tvMore == null) {
        break missingId;
      }

      id = R.id.tvSource;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vShade;
      View vShade = ViewBindings.findChildViewById(rootView, id);
      if (vShade == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Reached only when none of the eighteen lookups broke out of the block.
      return new ActivityVideoListBinding((ConstraintLayout) rootView, clDescription, clMain,
          binding_clRestricted, ivBookmark, ivFullScreen, ivMore, ivRepeat, ivShare, ivShuffle,
          rvVideos, tvDate, tvDescription, tvFlags, tvMore, tvSource, tvTitle, vShade, videoView);
    }
    // Example: if tvFlags is absent, every earlier view has been found and then discarded, id
    // still holds R.id.tvFlags, and the message ends with its resource name in package:id/tvFlags
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning a partly filled binding means callers never see a null view
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
