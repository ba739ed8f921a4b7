/*
 * Binds the item_latest_edition layout, a ConstraintLayout root holding twelve child views: a
 * nested ConstraintLayout, a MaterialCardView, two ImageViews, a TopCropImageView, five TextViews
 * and two plain Views. Inflation feeds the root to bind, which finds each child by id in the order
 * the fields are declared and passes all of them to the private constructor. Because bind throws
 * at the first child it cannot find, a caller either gets every field filled or an exception
 * naming the absent view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.callavia.android.R;
import com.callavia.android.customviews.TopCropImageView;

public final class ItemLatestEditionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout separate from the root; getRoot returns rootView, never this one.
   */
  @NonNull
  public final ConstraintLayout clDownload;

  @NonNull
  public final MaterialCardView cvThumb;

  @NonNull
  public final ImageView ivDownload;

  @NonNull
  public final ImageView ivPrint;

  /**
   * Declared as TopCropImageView, so the view with this id must be that class or a subclass.
   */
  @NonNull
  public final TopCropImageView ivThumb;

  @NonNull
  public final TextView tvBottomLabel;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDownload;

  @NonNull
  public final TextView tvPrint;

  @NonNull
  public final TextView tvTopLabel;

  @NonNull
  public final View vAccentBottom;

  @NonNull
  public final View vAccentTop;

  /**
   * Takes the root and all twelve children in one call; bind calls it only after every lookup
   * succeeded.
   */
  private ItemLatestEditionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clDownload, @NonNull MaterialCardView cvThumb,
      @NonNull ImageView ivDownload, @NonNull ImageView ivPrint, @NonNull TopCropImageView ivThumb,
      @NonNull TextView tvBottomLabel, @NonNull TextView tvDate, @NonNull TextView tvDownload,
      @NonNull TextView tvPrint, @NonNull TextView tvTopLabel, @NonNull View vAccentBottom,
      @NonNull View vAccentTop) {
    this.rootView = rootView;
    this.clDownload = clDownload;
    this.cvThumb = cvThumb;
    this.ivDownload = ivDownload;
    this.ivPrint = ivPrint;
    this.ivThumb = ivThumb;
    this.tvBottomLabel = tvBottomLabel;
    this.tvDate = tvDate;
    this.tvDownload = tvDownload;
    this.tvPrint = tvPrint;
    this.tvTopLabel = tvTopLabel;
    this.vAccentBottom = vAccentBottom;
    this.vAccentTop = vAccentTop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLatestEditionBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes yield no LayoutParams until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLatestEditionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment stays off so the returned view is the inflated root, which bind requires, rather
    // than the parent.
    View root = inflater.inflate(R.layout.item_latest_edition, parent, false);
    // A null parent with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLatestEditionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.clDownload;
      ConstraintLayout clDownload = ViewBindings.findChildViewById(rootView, id);
      if (clDownload == null) {
        break missingId;
      }

      id = R.id.cvThumb;
      MaterialCardView cvThumb = ViewBindings.findChildViewById(rootView, id);
      if (cvThumb == null) {
        break missingId;
      }

      id = R.id.ivDownload;
      ImageView ivDownload = ViewBindings.findChildViewById(rootView, id);
      if (ivDownload == null) {
        break missingId;
      }

      id = R.id.ivPrint;
      ImageView ivPrint = ViewBindings.findChildViewById(rootView, id);
      if (ivPrint == null) {
        break missingId;
      }

      id = R.id.ivThumb;
      // The typed lookup casts the found view; a view of another class under this id raises
      // ClassCastException on assignment rather than returning null.
      TopCropImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.tvBottomLabel;
      TextView tvBottomLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomLabel == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvDownload;
      TextView tvDownload = ViewBindings.findChildViewById(rootView, id);
      if (tvDownload == null) {
        break missingId;
      }

      id = R.id.tvPrint;
      TextView tvPrint = ViewBindings.findChildViewById(rootView, id);
      if (tvPrint == null) {
        break missingId;
      }

      id = R.id.tvTopLabel;
      TextView tvTopLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTopLabel == null) {
        break missingId;
      }

      id = R.id.vAccentBottom;
      View vAccentBottom = ViewBindings.findChildViewById(rootView, id);
      if (vAccentBottom == null) {
        break missingId;
      }

      // Last lookup, reached only if the eleven before it succeeded; if it fails, id holds
      // vAccentTop's id and the message names it, whereas a missing clDownload stops the chain at
      // the first step with none of the others searched.
      id = R.id.vAccentTop;
      View vAccentTop = ViewBindings.findChildViewById(rootView, id);
      if (vAccentTop == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; otherwise this cast throws ClassCastException after
      // all twelve lookups.
      return new ItemLatestEditionBinding((ConstraintLayout) rootView, clDownload, cvThumb,
          ivDownload, ivPrint, ivThumb, tvBottomLabel, tvDate, tvDownload, tvPrint, tvTopLabel,
          vAccentBottom, vAccentTop);
    }
    // Only reached after a break; converts the failing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
