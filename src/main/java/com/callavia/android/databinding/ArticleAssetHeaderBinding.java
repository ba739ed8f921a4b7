/*
 * Gives typed access to the article_asset_header layout's eight child views under its
 * ConstraintLayout root: a custom ArticleChildView, a plain View, a FragmentContainerView, an
 * ImageView and four TextViews. bind resolves them by id in the same order the fields are declared
 * and either returns a binding holding all of them or throws an exception naming the first absent
 * id. The inflate overloads only create the view tree and delegate to bind, so both entry points
 * apply the same checks.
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
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;
import com.callavia.android.articledetail.elements.ArticleChildView;

public final class ArticleAssetHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as ArticleChildView, so the view with this id must be of that class or a subclass, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ArticleChildView childCover;

  @NonNull
  public final View divider;

  /**
   * Holds the container view only, not any fragment placed in it.
   */
  @NonNull
  public final FragmentContainerView fcSlider;

  @NonNull
  public final ImageView ivGrid;

  @NonNull
  public final TextView tvByline;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvSection;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind once all eight lookups have succeeded.
   */
  private ArticleAssetHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ArticleChildView childCover, @NonNull View divider,
      @NonNull FragmentContainerView fcSlider, @NonNull ImageView ivGrid,
      @NonNull TextView tvByline, @NonNull TextView tvDate, @NonNull TextView tvSection,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.childCover = childCover;
    this.divider = divider;
    this.fcSlider = fcSlider;
    this.ivGrid = ivGrid;
    this.tvByline = tvByline;
    this.tvDate = tvDate;
    this.tvSection = tvSection;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root is neither attached nor given layout params from a container.
   */
  @NonNull
  public static ArticleAssetHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleAssetHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded here; attaching is done only through addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.article_asset_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleAssetHeaderBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the first missing one.
    int id;
    // A missing view breaks to the throw after this block; a full pass returns from inside it.
    missingId: {
      id = R.id.childCover;
      // The found view's class must match ArticleChildView for this assignment to succeed.
      ArticleChildView childCover = ViewBindings.findChildViewById(rootView, id);
      if (childCover == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.fcSlider;
      FragmentContainerView fcSlider = ViewBindings.findChildViewById(rootView, id);
      if (fcSlider == null) {
        break missingId;
      }

      id = R.id.ivGrid;
      ImageView ivGrid = ViewBindings.findChildViewById(rootView, id);
      if (ivGrid == null) {
        break missingId;
      }

      id = R.id.tvByline;
      TextView tvByline = ViewBindings.findChildViewById(rootView, id);
      if (tvByline == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvSection;
      TextView tvSection = ViewBindings.findChildViewById(rootView, id);
      if (tvSection == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ArticleAssetHeaderBinding((ConstraintLayout) rootView, childCover, divider,
          fcSlider, ivGrid, tvByline, tvDate, tvSection, tvTitle);
    }
    // Example: if tvSection is missing, tvByline and tvDate have already been found but are
    // discarded, id is R.id.tvSection, and the message names tvSection.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
