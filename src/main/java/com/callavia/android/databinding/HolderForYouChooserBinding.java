/*
 * Binds the holder_for_you_chooser layout, exposing two TextViews and a plain View under a
 * ConstraintLayout root. Creation runs from inflate to bind to the private constructor. bind
 * resolves the three children by id in a fixed order and throws at the first one it cannot find,
 * so a returned binding carries all three.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class HolderForYouChooserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvCurrentSection;

  @NonNull
  public final TextView tvDots;

  /**
   * Typed only as View, so the lookup accepts any view class with this id, and callers get only
   * View methods without a cast.
   */
  @NonNull
  public final View vAccentSection;

  private HolderForYouChooserBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvCurrentSection, @NonNull TextView tvDots,
      @NonNull View vAccentSection) {
    this.rootView = rootView;
    this.tvCurrentSection = tvCurrentSection;
    this.tvDots = tvDots;
    this.vAccentSection = vAccentSection;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderForYouChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderForYouChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so the returned view is the layout root that bind needs, not
    // the parent.
    View root = inflater.inflate(R.layout.holder_for_you_chooser, parent, false);
    // attachToParent true with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderForYouChooserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tvCurrentSection;
      TextView tvCurrentSection = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentSection == null) {
        break missingId;
      }

      id = R.id.tvDots;
      TextView tvDots = ViewBindings.findChildViewById(rootView, id);
      if (tvDots == null) {
        break missingId;
      }

      id = R.id.vAccentSection;
      // Reached only when both TextViews were found; if this lookup fails, id holds
      // vAccentSection's id and the exception names it.
      View vAccentSection = ViewBindings.findChildViewById(rootView, id);
      if (vAccentSection == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout, else ClassCastException.
      return new HolderForYouChooserBinding((ConstraintLayout) rootView, tvCurrentSection, tvDots,
          vAccentSection);
    }
    // Only reached after a break; the resource name makes the message readable instead of a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
