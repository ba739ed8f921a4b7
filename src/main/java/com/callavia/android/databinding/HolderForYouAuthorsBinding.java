/*
 * Binds the holder_for_you_authors layout: a ConstraintLayout root with one RecyclerView and one
 * TextView child, kept as final fields. inflate builds the view tree and delegates to bind, which
 * looks both children up by id. bind is the only caller of the private constructor, so no field is
 * null on a returned binding.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class HolderForYouAuthorsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvFollowedAuthors;

  @NonNull
  public final TextView tvFollowedAuthors;

  private HolderForYouAuthorsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvFollowedAuthors, @NonNull TextView tvFollowedAuthors) {
    this.rootView = rootView;
    this.rvFollowedAuthors = rvFollowedAuthors;
    this.tvFollowedAuthors = tvFollowedAuthors;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderForYouAuthorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderForYouAuthorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept off here because an attaching inflate would return the parent rather than
    // the inflated root that bind expects.
    View root = inflater.inflate(R.layout.holder_for_you_authors, parent, false);
    // A null parent with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderForYouAuthorsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field order: if rvFollowedAuthors is absent, tvFollowedAuthors is never
      // searched and the message names rvFollowedAuthors even when both are missing.
      id = R.id.rvFollowedAuthors;
      RecyclerView rvFollowedAuthors = ViewBindings.findChildViewById(rootView, id);
      if (rvFollowedAuthors == null) {
        break missingId;
      }

      id = R.id.tvFollowedAuthors;
      TextView tvFollowedAuthors = ViewBindings.findChildViewById(rootView, id);
      if (tvFollowedAuthors == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a ConstraintLayout.
      return new HolderForYouAuthorsBinding((ConstraintLayout) rootView, rvFollowedAuthors,
          tvFollowedAuthors);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
