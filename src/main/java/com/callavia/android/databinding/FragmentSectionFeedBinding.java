/*
 * Binds the views of the fragment_section_feed layout. inflate builds the layout and passes its
 * root to bind, which looks up the included feed view and the rvSubSections list by id and stores
 * them, with the ConstraintLayout root, in final fields. A missing id stops binding with a
 * NullPointerException that names it, so a caller gets every reference or none.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class FragmentSectionFeedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComponentFeedBinding feed;

  @NonNull
  public final RecyclerView rvSubSections;

  private FragmentSectionFeedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ComponentFeedBinding feed, @NonNull RecyclerView rvSubSections) {
    this.rootView = rootView;
    this.feed = feed;
    this.rvSubSections = rvSubSections;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSectionFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSectionFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the result is the layout's own root and not parent; parent
    // still supplies layout params, and a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_section_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSectionFeedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.feed;
      View feed = ViewBindings.findChildViewById(rootView, id);
      if (feed == null) {
        break missingId;
      }
      // The included view goes to ComponentFeedBinding.bind before rvSubSections is looked up, so
      // anything that call throws comes first.
      ComponentFeedBinding binding_feed = ComponentFeedBinding.bind(feed);

      id = R.id.rvSubSections;
      RecyclerView rvSubSections = ViewBindings.findChildViewById(rootView, id);
      if (rvSubSections == null) {
        break missingId;
      }

      return new FragmentSectionFeedBinding((ConstraintLayout) rootView, binding_feed,
          rvSubSections);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
