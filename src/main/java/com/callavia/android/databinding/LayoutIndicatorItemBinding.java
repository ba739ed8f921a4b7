/*
 * Binds the layout_indicator_item layout, whose root is a FrameLayout, holding a LinearLayout, a
 * plain View, an ImageView and a TextView from inside it. inflate builds the tree and passes its
 * root to bind, which resolves the four children by id in a fixed order. bind builds the binding
 * through the private constructor only when all four are present and otherwise throws naming the
 * first missing one.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class LayoutIndicatorItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomIndicator;

  /**
   * Typed as View, so the lookup accepts any view class carrying this id.
   */
  @NonNull
  public final View clickr;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView tvNoOfPage;

  private LayoutIndicatorItemBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomIndicator, @NonNull View clickr, @NonNull ImageView logo,
      @NonNull TextView tvNoOfPage) {
    this.rootView = rootView;
    this.bottomIndicator = bottomIndicator;
    this.clickr = clickr;
    this.logo = logo;
    this.tvNoOfPage = tvNoOfPage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Typed as FrameLayout to match the cast in bind.
    return rootView;
  }

  @NonNull
  public static LayoutIndicatorItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutIndicatorItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment stays off so the returned view is the layout root that bind needs, not the
    // parent.
    View root = inflater.inflate(R.layout.layout_indicator_item, parent, false);
    // A null parent with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutIndicatorItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The id searched is bottom_indicator while the field is bottomIndicator; the layout must
      // carry the underscored id.
      id = R.id.bottom_indicator;
      LinearLayout bottomIndicator = ViewBindings.findChildViewById(rootView, id);
      if (bottomIndicator == null) {
        break missingId;
      }

      id = R.id.clickr;
      View clickr = ViewBindings.findChildViewById(rootView, id);
      if (clickr == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // Example: if bottom_indicator, clickr and logo are found but tvNoOfPage is not, the
      // exception names tvNoOfPage; a missing bottom_indicator stops the chain before any other
      // lookup.
      id = R.id.tvNoOfPage;
      TextView tvNoOfPage = ViewBindings.findChildViewById(rootView, id);
      if (tvNoOfPage == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here even after all four
      // lookups succeed.
      return new LayoutIndicatorItemBinding((FrameLayout) rootView, bottomIndicator, clickr, logo,
          tvNoOfPage);
    }
    // Only reached after a break; the resource name of the failing id goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
