/*
 * Binds the views of the fragment_sections layout into one object with a RelativeLayout root and
 * 26 public view fields. inflate creates the layout and hands its root to bind. bind looks up each
 * id in alphabetical order of field name and builds the holder only when all of them are found.
 * The first id that resolves to nothing ends the lookup and is named in a NullPointerException, so
 * a partly filled binding is never built. Every field is final and set once in the private
 * constructor.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class FragmentSectionsBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, whose covariant RelativeLayout return type spares
   * callers a cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView indAddFavorites;

  @NonNull
  public final ImageView indBookmarks;

  @NonNull
  public final ImageView indReadingHistory;

  @NonNull
  public final View lineBookmarks;

  @NonNull
  public final View lineMore;

  @NonNull
  public final View lineReadingHistory;

  @NonNull
  public final View lineSaved;

  @NonNull
  public final View lineTopics;

  @NonNull
  public final LinearLayout llAddFavorites;

  @NonNull
  public final LinearLayout llBookmarks;

  @NonNull
  public final LinearLayout llReadingHistory;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvAssets;

  @NonNull
  public final RecyclerView rvFavorites;

  @NonNull
  public final RecyclerView rvMore;

  @NonNull
  public final RecyclerView rvTopics;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TextView tvAddFavorites;

  @NonNull
  public final TextView tvBookmarks;

  @NonNull
  public final TextView tvEdit;

  @NonNull
  public final TextView tvFavoritesHeader;

  @NonNull
  public final TextView tvMore;

  @NonNull
  public final TextView tvReadingHistory;

  @NonNull
  public final TextView tvSavedHeader;

  @NonNull
  public final TextView tvTopicsHeader;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument it
   * passes here.
   */
  private FragmentSectionsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView indAddFavorites, @NonNull ImageView indBookmarks,
      @NonNull ImageView indReadingHistory, @NonNull View lineBookmarks, @NonNull View lineMore,
      @NonNull View lineReadingHistory, @NonNull View lineSaved, @NonNull View lineTopics,
      @NonNull LinearLayout llAddFavorites, @NonNull LinearLayout llBookmarks,
      @NonNull LinearLayout llReadingHistory, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvAssets, @NonNull RecyclerView rvFavorites,
      @NonNull RecyclerView rvMore, @NonNull RecyclerView rvTopics,
      @NonNull NestedScrollView scrollView, @NonNull SearchView searchView,
      @NonNull TextView tvAddFavorites, @NonNull TextView tvBookmarks, @NonNull TextView tvEdit,
      @NonNull TextView tvFavoritesHeader, @NonNull TextView tvMore,
      @NonNull TextView tvReadingHistory, @NonNull TextView tvSavedHeader,
      @NonNull TextView tvTopicsHeader) {
    this.rootView = rootView;
    // The constructor only assigns and does no checks of its own.
    this.indAddFavorites = indAddFavorites;
    this.indBookmarks = indBookmarks;
    this.indReadingHistory = indReadingHistory;
    this.lineBookmarks = lineBookmarks;
    this.lineMore = lineMore;
    this.lineReadingHistory = lineReadingHistory;
    this.lineSaved = lineSaved;
    this.lineTopics = lineTopics;
    this.llAddFavorites = llAddFavorites;
    this.llBookmarks = llBookmarks;
    this.llReadingHistory = llReadingHistory;
    this.progressBar = progressBar;
    this.rvAssets = rvAssets;
    this.rvFavorites = rvFavorites;
    this.rvMore = rvMore;
    this.rvTopics = rvTopics;
    this.scrollView = scrollView;
    this.searchView = searchView;
    this.tvAddFavorites = tvAddFavorites;
    this.tvBookmarks = tvBookmarks;
    this.tvEdit = tvEdit;
    this.tvFavoritesHeader = tvFavoritesHeader;
    this.tvMore = tvMore;
    this.tvReadingHistory = tvReadingHistory;
    this.tvSavedHeader = tvSavedHeader;
    this.tvTopicsHeader = tvTopicsHeader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSectionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, layout_ attributes on the root cannot become layout params, and the root
    // is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSectionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root rather than parent, while parent still
    // supplies layout params. Attaching is done by hand afterwards, which needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_sections, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSectionsBinding bind(@NonNull View rootView) {
    // id always holds the id being checked, so after a break it names the view that was not found.
    int id;
    // Labeled block: any break skips the constructor call and drops to the error path below, and
    // the return is reached only if every lookup succeeds.
    missingId: {
      id = R.id.indAddFavorites;
      // The generic result is cast to the declared type on assignment, so a view of another class
      // under this id fails with ClassCastException, not with the missing-view error.
      ImageView indAddFavorites = ViewBindings.findChildViewById(rootView, id);
      if (indAddFavorites == null) {
        break missingId;
      }

      id = R.id.indBookmarks;
      ImageView indBookmarks = ViewBindings.findChildViewById(rootView, id);
      if (indBookmarks == null) {
        break missingId;
      }

      id = R.id.indReadingHistory;
      ImageView indReadingHistory = ViewBindings.findChildViewById(rootView, id);
      if (indReadingHistory == null) {
        break missingId;
      }

      id = R.id.lineBookmarks;
      // Fields typed as plain View accept any view class under their id, so for them only presence
      // is checked.
      View lineBookmarks = ViewBindings.findChildViewById(rootView, id);
      if (lineBookmarks == null) {
        break missingId;
      }

      id = R.id.lineMore;
      View lineMore = ViewBindings.findChildViewById(rootView, id);
      if (lineMore == null) {
        break missingId;
      }

      id = R.id.lineReadingHistory;
      View lineReadingHistory = ViewBindings.findChildViewById(rootView, id);
      if (lineReadingHistory == null) {
        break missingId;
      }

      id = R.id.lineSaved;
      View lineSaved = ViewBindings.findChildViewById(rootView, id);
      if (lineSaved == null) {
        break missingId;
      }

      id = R.id.lineTopics;
      View lineTopics = ViewBindings.findChildViewById(rootView, id);
      if (lineTopics == null) {
        break missingId;
      }

      id = R.id.llAddFavorites;
      LinearLayout llAddFavorites = ViewBindings.findChildViewById(rootView, id);
      if (llAddFavorites == null) {
        break missingId;
      }

      id = R.id.llBookmarks;
      LinearLayout llBookmarks = ViewBindings.findChildViewById(rootView, id);
      if (llBookmarks == null) {
        break missingId;
      }

      id = R.id.llReadingHistory;
      LinearLayout llReadingHistory = ViewBindings.findChildViewById(rootView, id);
      if (llReadingHistory == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // R.id.progressBar is the same constant that other layouts' bindings use, so only the search
      // beneath this root decides which view is bound.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvAssets;
      RecyclerView rvAssets = ViewBindings.findChildViewById(rootView, id);
      if (rvAssets == null) {
        break missingId;
      }

      id = R.id.rvFavorites;
      RecyclerView rvFavorites = ViewBindings.findChildViewById(rootView, id);
      if (rvFavorites == null) {
        break missingId;
      }

      id = R.id.rvMore;
      RecyclerView rvMore = ViewBindings.findChildViewById(rootView, id);
      if (rvMore == null) {
        break missingId;
      }

      id = R.id.rvTopics;
      RecyclerView rvTopics = ViewBindings.findChildViewById(rootView, id);
      if (rvTopics == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.tvAddFavorites;
      TextView tvAddFavorites = ViewBindings.findChildViewById(rootView, id);
      if (tvAddFavorites == null) {
        break missingId;
      }

      id = R.id.tvBookmarks;
      TextView tvBookmarks = ViewBindings.findChildViewById(rootView, id);
      if (tvBookmarks == null) {
        break missingId;
      }

      id = R.id.tvEdit;
      TextView tvEdit = ViewBindings.findChildViewById(rootView, id);
      if (tvEdit == null) {
        break missingId;
      }

      id = R.id.tvFavoritesHeader;
      TextView tvFavoritesHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvFavoritesHeader == null) {
        break missingId;
      }

      id = R.id.tvMore;
      TextView tvMore = ViewBindings.findChildViewById(rootView, id);
      if (tvMore == null) {
        break missingId;
      }

      id = R.id.tvReadingHistory;
      TextView tvReadingHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingHistory == null) {
        break missingId;
      }

      id = R.id.tvSavedHeader;
      TextView tvSavedHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvSavedHeader == null) {
        break missingId;
      }

      id = R.id.tvTopicsHeader;
      TextView tvTopicsHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicsHeader == null) {
        break missingId;
      }

      // The cast needs the inflated top view to be a RelativeLayout, and it runs only after all 26
      // lookups pass.
      return new FragmentSectionsBinding((RelativeLayout) rootView, indAddFavorites, indBookmarks,
          indReadingHistory, lineBookmarks, lineMore, lineReadingHistory, lineSaved, lineTopics,
          llAddFavorites, llBookmarks, llReadingHistory, progressBar, rvAssets, rvFavorites, rvMore,
          rvTopics, scrollView, searchView, tvAddFavorites, tvBookmarks, tvEdit, tvFavoritesHeader,
          tvMore, tvReadingHistory, tvSavedHeader, tvTopicsHeader);
    }
    // Worked case: if tvEdit and tvMore are both missing, the lookup stops at tvEdit because it
    // comes first, so only tvEdit is named, as a package:id/tvEdit resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so neither bind nor the inflate methods declare a throws
    // clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
