/*
 * Holds typed references to the five child views of the holder_daily_top layout next to its
 * ConstraintLayout root, so callers reach each view without repeated lookups. Both inflate
 * overloads build the view tree and hand its root to bind. bind resolves every child by id and is
 * the only caller of the private constructor. A binding therefore exists only with all five fields
 * set; otherwise bind throws and no instance is made.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class HolderDailyTopBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivHeart;

  @NonNull
  public final RecyclerView rvTopStories;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvSun;

  private HolderDailyTopBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivHeart,
      @NonNull RecyclerView rvTopStories, @NonNull TextView tvDescription,
      @NonNull TextView tvHeader, @NonNull TextView tvSun) {
    this.rootView = rootView;
    this.ivHeart = ivHeart;
    this.rvTopStories = rvTopStories;
    this.tvDescription = tvDescription;
    this.tvHeader = tvHeader;
    this.tvSun = tvSun;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderDailyTopBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's own layout_ attributes produce no LayoutParams, so its size is
    // settled by whatever container it is later added to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderDailyTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, because an attaching inflate returns the parent
    // instead of the new root, and bind needs the root; parent here only supplies LayoutParams.
    View root = inflater.inflate(R.layout.holder_daily_top, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderDailyTopBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivHeart;
      ImageView ivHeart = ViewBindings.findChildViewById(rootView, id);
      if (ivHeart == null) {
        break missingId;
      }

      id = R.id.rvTopStories;
      RecyclerView rvTopStories = ViewBindings.findChildViewById(rootView, id);
      if (rvTopStories == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      // Example: if ivHeart and rvTopStories are found but tvDescription is not, id still holds
      // tvDescription's id when the break fires, tvHeader and tvSun are never searched, and the
      // exception names tvDescription.
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tvSun;
      TextView tvSun = ViewBindings.findChildViewById(rootView, id);
      if (tvSun == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout; any other root type fails here with
      // ClassCastException even when every child was found.
      return new HolderDailyTopBinding((ConstraintLayout) rootView, ivHeart, rvTopStories,
          tvDescription, tvHeader, tvSun);
    }
    // Runs only after a break and turns the numeric id back into its resource name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
