/*
 * Binds the btn_display_popup layout, a LinearLayoutCompat root with two ImageViews and two
 * TextViews, to typed fields. bind finds all four by id or throws an exception naming the first
 * one absent. getRoot returns the root typed as LinearLayoutCompat, unlike the ConstraintLayout
 * roots of the other bindings here.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class BtnDisplayPopupBinding implements ViewBinding {
  /**
   * Typed as LinearLayoutCompat, so a root of any other class makes bind fail with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ImageView imgFitToHeight;

  @NonNull
  public final ImageView imgFitToWidth;

  @NonNull
  public final TextView txtFitToHeight;

  @NonNull
  public final TextView txtFitToWidth;

  private BtnDisplayPopupBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ImageView imgFitToHeight, @NonNull ImageView imgFitToWidth,
      @NonNull TextView txtFitToHeight, @NonNull TextView txtFitToWidth) {
    this.rootView = rootView;
    this.imgFitToHeight = imgFitToHeight;
    this.imgFitToWidth = imgFitToWidth;
    this.txtFitToHeight = txtFitToHeight;
    this.txtFitToWidth = txtFitToWidth;
  }

  /**
   * Narrows the interface's View return type to LinearLayoutCompat.
   */
  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static BtnDisplayPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is inflated unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BtnDisplayPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done only by the addView below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.btn_display_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BtnDisplayPopupBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the first missing one.
    int id;
    // A null lookup breaks to the throw after this block; a full pass returns from inside it.
    missingId: {
      // Lookups run in this order, so with several views missing the message names the earliest
      // one, starting with imgFitToHeight.
      id = R.id.imgFitToHeight;
      ImageView imgFitToHeight = ViewBindings.findChildViewById(rootView, id);
      if (imgFitToHeight == null) {
        break missingId;
      }

      id = R.id.imgFitToWidth;
      ImageView imgFitToWidth = ViewBindings.findChildViewById(rootView, id);
      if (imgFitToWidth == null) {
        break missingId;
      }

      id = R.id.txtFitToHeight;
      TextView txtFitToHeight = ViewBindings.findChildViewById(rootView, id);
      if (txtFitToHeight == null) {
        break missingId;
      }

      id = R.id.txtFitToWidth;
      TextView txtFitToWidth = ViewBindings.findChildViewById(rootView, id);
      if (txtFitToWidth == null) {
        break missingId;
      }

      // This cast to LinearLayoutCompat runs only after all four lookups have succeeded.
      return new BtnDisplayPopupBinding((LinearLayoutCompat) rootView, imgFitToHeight,
          imgFitToWidth, txtFitToHeight, txtFitToWidth);
    }
    // Example: if only txtFitToWidth is missing, the other three views are found and discarded,
    // and the message names txtFitToWidth.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
