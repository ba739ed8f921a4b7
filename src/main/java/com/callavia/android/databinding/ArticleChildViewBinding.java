/*
 * Wraps the article_child_view layout, whose ConstraintLayout root holds fourteen child views: a
 * nested ConstraintLayout, an AppCompatImageView, three ImageViews, a SeekBar, five TextViews, a
 * plain View, a VideoPlayerView and a WebView. bind must find every one of them by id before the
 * private constructor runs. The first missing id stops the lookups and is named in the thrown
 * exception. Both inflate overloads end in bind, so inflating a fresh tree and binding an existing
 * one pass the same checks.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;
import com.callavia.android.mediaplayer.VideoPlayerView;

public final class ArticleChildViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clAudio;

  /**
   * Declared as AppCompatImageView, so the view with this id must be that class or a subclass, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatImageView ivAudioPlay;

  @NonNull
  public final ImageView ivInfo;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final ImageView ivThumb;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView tvAudioTitle;

  @NonNull
  public final TextView tvChildByline;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvLength;

  @NonNull
  public final TextView tvPosition;

  @NonNull
  public final View vPlaceholder;

  /**
   * Typed as VideoPlayerView, so the same class match is required for the lookup in bind.
   */
  @NonNull
  public final VideoPlayerView videoView;

  @NonNull
  public final WebView webView;

  /**
   * Only bind calls this, after all fourteen lookups have returned non-null views.
   */
  private ArticleChildViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clAudio, @NonNull AppCompatImageView ivAudioPlay,
      @NonNull ImageView ivInfo, @NonNull ImageView ivPlay, @NonNull ImageView ivThumb,
      @NonNull SeekBar seekBar, @NonNull TextView tvAudioTitle, @NonNull TextView tvChildByline,
      @NonNull TextView tvContent, @NonNull TextView tvLength, @NonNull TextView tvPosition,
      @NonNull View vPlaceholder, @NonNull VideoPlayerView videoView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.clAudio = clAudio;
    this.ivAudioPlay = ivAudioPlay;
    this.ivInfo = ivInfo;
    this.ivPlay = ivPlay;
    this.ivThumb = ivThumb;
    this.seekBar = seekBar;
    this.tvAudioTitle = tvAudioTitle;
    this.tvChildByline = tvChildByline;
    this.tvContent = tvContent;
    this.tvLength = tvLength;
    this.tvPosition = tvPosition;
    this.vPlaceholder = vPlaceholder;
    this.videoView = videoView;
    this.webView = webView;
  }

  /**
   * Returns the root as a ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, so the caller must add getRoot() to a
   * hierarchy.
   */
  @NonNull
  public static ArticleChildViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleChildViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by the addView below and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.article_child_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleChildViewBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the first missing one.
    int id;
    // Each null lookup breaks to the throw below this block; the block ends in a return, so only a
    // failed lookup reaches that throw.
    missingId: {
      id = R.id.clAudio;
      ConstraintLayout clAudio = ViewBindings.findChildViewById(rootView, id);
      if (clAudio == null) {
        break missingId;
      }

      id = R.id.ivAudioPlay;
      // The lookup returns whatever type the assignment asks for, so a view of another class here
      // fails with ClassCastException instead of the missing-view message.
      AppCompatImageView ivAudioPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioPlay == null) {
        break missingId;
      }

      id = R.id.ivInfo;
      ImageView ivInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivInfo == null) {
        break missingId;
      }

      id = R.id.ivPlay;
      ImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlay == null) {
        break missingId;
      }

      id = R.id.ivThumb;
      ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.seekBar;
      // A missing seekBar stops binding here, even if all later views exist.
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvAudioTitle;
      TextView tvAudioTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioTitle == null) {
        break missingId;
      }

      id = R.id.tvChildByline;
      TextView tvChildByline = ViewBindings.findChildViewById(rootView, id);
      if (tvChildByline == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvLength;
      TextView tvLength = ViewBindings.findChildViewById(rootView, id);
      if (tvLength == null) {
        break missingId;
      }

      id = R.id.tvPosition;
      TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPosition == null) {
        break missingId;
      }

      id = R.id.vPlaceholder;
      View vPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (vPlaceholder == null) {
        break missingId;
      }

      id = R.id.videoView;
      // Needs a VideoPlayerView, not just any view with this id.
      VideoPlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ArticleChildViewBinding((ConstraintLayout) rootView, clAudio, ivAudioPlay, ivInfo,
          ivPlay, ivThumb, seekBar, tvAudioTitle, tvChildByline, tvContent, tvLength, tvPosition,
          vPlaceholder, videoView, webView);
    }
    // Example: if only webView is missing, all thirteen earlier lookups succeed and are discarded,
    // id is R.id.webView, and the message names webView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
