/*
 * Binds the block_live_video layout, whose ConstraintLayout root is itself exposed as
 * layoutLiveVideo alongside an ImageView, a media3 PlayerView and two TextViews. bind checks the
 * four children by id and throws naming the first one missing, while the root needs no lookup.
 * Both inflate overloads end in bind.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

public final class BlockLiveVideoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivFullScreen;

  /**
   * Refers to the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout layoutLiveVideo;

  @NonNull
  public final PlayerView playerLive;

  @NonNull
  public final TextView tvLiveLabel;

  @NonNull
  public final TextView tvLiveText;

  /**
   * Called only from bind, after the four child lookups and the root cast have all succeeded.
   */
  private BlockLiveVideoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivFullScreen, @NonNull ConstraintLayout layoutLiveVideo,
      @NonNull PlayerView playerLive, @NonNull TextView tvLiveLabel, @NonNull TextView tvLiveText) {
    this.rootView = rootView;
    this.ivFullScreen = ivFullScreen;
    this.layoutLiveVideo = layoutLiveVideo;
    this.playerLive = playerLive;
    this.tvLiveLabel = tvLiveLabel;
    this.tvLiveText = tvLiveText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockLiveVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlockLiveVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is done by addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.block_live_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlockLiveVideoBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the first missing one.
    int id;
    // A missing child breaks to the throw after this block.
    missingId: {
      id = R.id.ivFullScreen;
      ImageView ivFullScreen = ViewBindings.findChildViewById(rootView, id);
      if (ivFullScreen == null) {
        break missingId;
      }

      // The root is taken by cast, not found by id, because the lookups search only below
      // rootView. A root of another type throws ClassCastException here, after ivFullScreen has
      // been found and before playerLive is looked up.
      ConstraintLayout layoutLiveVideo = (ConstraintLayout) rootView;

      id = R.id.playerLive;
      PlayerView playerLive = ViewBindings.findChildViewById(rootView, id);
      if (playerLive == null) {
        break missingId;
      }

      id = R.id.tvLiveLabel;
      TextView tvLiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveLabel == null) {
        break missingId;
      }

      id = R.id.tvLiveText;
      TextView tvLiveText = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveText == null) {
        break missingId;
      }

      // The same root is passed twice: once as the private root and once as layoutLiveVideo.
      return new BlockLiveVideoBinding((ConstraintLayout) rootView, ivFullScreen, layoutLiveVideo,
          playerLive, tvLiveLabel, tvLiveText);
    }
    // Example: if tvLiveLabel is missing, id is R.id.tvLiveLabel and the message names it, even
    // when tvLiveText is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
