/*
 * Binds the profile screen layout to typed view references. inflate turns the fragment_profile
 * layout into a view tree, optionally adds it to a parent, and hands the root to bind. bind looks
 * up each required child by resource ID under that root, stopping at the first one it cannot find,
 * and passes them all to the private constructor, which stores them in final fields. The returned
 * object holds the ScrollView root, exposed through getRoot, plus one public field per looked-up
 * view, so callers reach views without their own ID lookups. A missing ID ends in a
 * NullPointerException naming that ID.
 */
package com.callavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callavia.android.R;

/**
 * Every field is final and set once by the constructor, and bind is the only shown path that
 * builds an instance, so an instance exists only if every required view was found.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * The inflated layout's top view; the same reference is also stored in svMain, since bind takes
   * both from the root it was given.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The ImageViews prefixed ind, through indWeather, are found by IDs of the same name; each is
   * non-null because bind leaves before construction on any null lookup.
   */
  @NonNull
  public final ImageView indAboutUs;

  @NonNull
  public final ImageView indArticleContent;

  @NonNull
  public final ImageView indContact;

  @NonNull
  public final ImageView indFavorites;

  @NonNull
  public final ImageView indLogin;

  @NonNull
  public final ImageView indLogout;

  @NonNull
  public final ImageView indNewsletter;

  @NonNull
  public final ImageView indNotification;

  @NonNull
  public final ImageView indPolicy;

  @NonNull
  public final ImageView indReadingExperience;

  @NonNull
  public final ImageView indSubscribe;

  @NonNull
  public final ImageView indTerms;

  @NonNull
  public final ImageView indUpgrade;

  @NonNull
  public final ImageView indWeather;

  /**
   * Four more ImageViews with an Icon suffix, resolved the same way as the ind fields.
   */
  @NonNull
  public final ImageView ivLoginIcon;

  @NonNull
  public final ImageView ivLogoutIcon;

  @NonNull
  public final ImageView ivSubscribeIcon;

  @NonNull
  public final ImageView ivUpgradeIcon;

  /**
   * Typed as plain View, so bind accepts whatever view class the layout puts at these IDs; only
   * the ID has to exist.
   */
  @NonNull
  public final View lineArticleContent;

  @NonNull
  public final View lineFavorites;

  @NonNull
  public final View lineLogin;

  @NonNull
  public final View lineLogout;

  @NonNull
  public final View lineNewsletter;

  @NonNull
  public final View lineReadingExperience;

  @NonNull
  public final View lineSubscribe;

  @NonNull
  public final View lineUpgrade;

  /**
   * LinearLayout containers. findChildViewById returns a generic type, so the class check happens
   * at the assignment in bind, and a view of another class at one of these IDs fails with
   * ClassCastException rather than the missing-view NullPointerException.
   */
  @NonNull
  public final LinearLayout llAbout;

  @NonNull
  public final LinearLayout llContact;

  @NonNull
  public final LinearLayout llFavorites;

  @NonNull
  public final LinearLayout llLogin;

  @NonNull
  public final LinearLayout llLogout;

  @NonNull
  public final LinearLayout llNewsletter;

  @NonNull
  public final LinearLayout llNotification;

  @NonNull
  public final LinearLayout llPolicy;

  @NonNull
  public final LinearLayout llReadingExperience;

  @NonNull
  public final LinearLayout llSubscribe;

  @NonNull
  public final LinearLayout llTerms;

  @NonNull
  public final LinearLayout llTextSettings;

  @NonNull
  public final LinearLayout llUpgrade;

  @NonNull
  public final LinearLayout llWeather;

  /**
   * Not a child lookup: bind casts the root itself, so svMain and getRoot() return the same
   * ScrollView.
   */
  @NonNull
  public final ScrollView svMain;

  /**
   * TextViews found under the root by ID; each ID matches its field name except the one for
   * tvAppSetting.
   */
  @NonNull
  public final TextView tvAbout;

  @NonNull
  public final TextView tvAboutUs;

  @NonNull
  public final TextView tvAccount;

  /**
   * Looked up by R.id.tv_app_setting, the one snake_case ID in this class, so renaming that ID in
   * the layout means changing bind's lookup, not this field name.
   */
  @NonNull
  public final TextView tvAppSetting;

  @NonNull
  public final TextView tvArticleContent;

  @NonNull
  public final TextView tvContact;

  @NonNull
  public final TextView tvFavorites;

  @NonNull
  public final TextView tvLogin;

  @NonNull
  public final TextView tvLogout;

  @NonNull
  public final TextView tvNewsletter;

  @NonNull
  public final TextView tvNotificationSettings;

  @NonNull
  public final TextView tvNotifications;

  @NonNull
  public final TextView tvPolicy;

  @NonNull
  public final TextView tvReadingExperience;

  @NonNull
  public final TextView tvSubscribe;

  @NonNull
  public final TextView tvTermsOfUse;

  @NonNull
  public final TextView tvUpgrade;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvWeather;

  /**
   * Private, so instances come only through bind; it does no checks of its own and relies on bind
   * having confirmed every argument non-null. Parameter order must match the argument order at the
   * return in bind, because many parameters share a type and a swap would compile but wire the
   * wrong view to a field.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull ImageView indAboutUs,
      @NonNull ImageView indArticleContent, @NonNull ImageView indContact,
      @NonNull ImageView indFavorites, @NonNull ImageView indLogin, @NonNull ImageView indLogout,
      @NonNull ImageView indNewsletter, @NonNull ImageView indNotification,
      @NonNull ImageView indPolicy, @NonNull ImageView indReadingExperience,
      @NonNull ImageView indSubscribe, @NonNull ImageView indTerms, @NonNull ImageView indUpgrade,
      @NonNull ImageView indWeather, @NonNull ImageView ivLoginIcon,
      @NonNull ImageView ivLogoutIcon, @NonNull ImageView ivSubscribeIcon,
      @NonNull ImageView ivUpgradeIcon, @NonNull View lineArticleContent,
      @NonNull View lineFavorites, @NonNull View lineLogin, @NonNull View lineLogout,
      @NonNull View lineNewsletter, @NonNull View lineReadingExperience,
      @NonNull View lineSubscribe, @NonNull View lineUpgrade, @NonNull LinearLayout llAbout,
      @NonNull LinearLayout llContact, @NonNull LinearLayout llFavorites,
      @NonNull LinearLayout llLogin, @NonNull LinearLayout llLogout,
      @NonNull LinearLayout llNewsletter, @NonNull LinearLayout llNotification,
      @NonNull LinearLayout llPolicy, @NonNull LinearLayout llReadingExperience,
      @NonNull LinearLayout llSubscribe, @NonNull LinearLayout llTerms,
      @NonNull LinearLayout llTextSettings, @NonNull LinearLayout llUpgrade,
      @NonNull LinearLayout llWeather, @NonNull ScrollView svMain, @NonNull TextView tvAbout,
      @NonNull TextView tvAboutUs, @NonNull TextView tvAccount,
      @NonNull TextView tvAppSetting, @NonNull TextView tvArticleContent,
      @NonNull TextView tvContact, @NonNull TextView tvFavorites, @NonNull TextView tvLogin,
      @NonNull TextView tvLogout, @NonNull TextView tvNewsletter,
      @NonNull TextView tvNotificationSettings, @NonNull TextView tvNotifications,
      @NonNull TextView tvPolicy, @NonNull TextView tvReadingExperience,
      @NonNull TextView tvSubscribe, @NonNull TextView tvTermsOfUse, @NonNull TextView tvUpgrade,
      @NonNull TextView tvUserName, @NonNull TextView tvWeather) {
    // rootView and svMain receive the same reference from bind.
    this.rootView = rootView;
    this.indAboutUs = indAboutUs;
    this.indArticleContent = indArticleContent;
    this.indContact = indContact;
    this.indFavorites = indFavorites;
    this.indLogin = indLogin;
    this.indLogout = indLogout;
    this.indNewsletter = indNewsletter;
    this.indNotification = indNotification;
    this.indPolicy = indPolicy;
    this.indReadingExperience = indReadingExperience;
    this.indSubscribe = indSubscribe;
    this.indTerms = indTerms;
    this.indUpgrade = indUpgrade;
    this.indWeather = indWeather;
    this.ivLoginIcon = ivLoginIcon;
    this.ivLogoutIcon = ivLogoutIcon;
    this.ivSubscribeIcon = ivSubscribeIcon;
    this.ivUpgradeIcon = ivUpgradeIcon;
    this.lineArticleContent = lineArticleContent;
    this.lineFavorites = lineFavorites;
    this.lineLogin = lineLogin;
    this.lineLogout = lineLogout;
    this.lineNewsletter = lineNewsletter;
    this.lineReadingExperience = lineReadingExperience;
    this.lineSubscribe = lineSubscribe;
    this.lineUpgrade = lineUpgrade;
    this.llAbout = llAbout;
    this.llContact = llContact;
    this.llFavorites = llFavorites;
    this.llLogin = llLogin;
    this.llLogout = llLogout;
    this.llNewsletter = llNewsletter;
    this.llNotification = llNotification;
    this.llPolicy = llPolicy;
    this.llReadingExperience = llReadingExperience;
    this.llSubscribe = llSubscribe;
    this.llTerms = llTerms;
    this.llTextSettings = llTextSettings;
    this.llUpgrade = llUpgrade;
    this.llWeather = llWeather;
    this.svMain = svMain;
    this.tvAbout = tvAbout;
    this.tvAboutUs = tvAboutUs;
    this.tvAccount = tvAccount;
    this.tvAppSetting = tvAppSetting;
    this.tvArticleContent = tvArticleContent;
    this.tvContact = tvContact;
    this.tvFavorites = tvFavorites;
    this.tvLogin = tvLogin;
    this.tvLogout = tvLogout;
    this.tvNewsletter = tvNewsletter;
    this.tvNotificationSettings = tvNotificationSettings;
    this.tvNotifications = tvNotifications;
    this.tvPolicy = tvPolicy;
    this.tvReadingExperience = tvReadingExperience;
    this.tvSubscribe = tvSubscribe;
    this.tvTermsOfUse = tvTermsOfUse;
    this.tvUpgrade = tvUpgrade;
    this.tvUserName = tvUserName;
    this.tvWeather = tvWeather;
  }

  /**
   * Fulfils ViewBinding with the covariant ScrollView type, so callers get the root without
   * casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters on the layout's root are not resolved against
   * any container; the result is detached and callers must add getRoot() to a view hierarchy
   * themselves.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, the one combination where a null
    // parent is allowed.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the attach step calls
   * parent.addView.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching: with true, LayoutInflater.inflate
    // returns the parent instead of the inflated view, and bind needs the inflated root. The
    // parent is still passed so the root's layout parameters are generated for that container.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // Adding the view separately keeps the attached and detached cases on the same path into bind.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a missing view throws after the root is already in the
    // parent.
    return bind(root);
  }

  /**
   * Accepts any view whose tree came from this layout, including one inflated elsewhere; rootView
   * itself must be a ScrollView, or the cast for svMain throws ClassCastException.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress; it is declared outside the labeled block so the code
    // after the block can still read it and report which view was missing.
    int id;
    // A labeled block stands in for per-view error handling: any failed lookup does break
    // missingId, which skips the return and falls through to the throw below. Lookups stop at the
    // first miss, so only that one is reported, in the order ind, iv, line, ll, then tv fields.
    missingId: {
      // Each step sets id before looking up, which is what lets the error name the right view: if
      // indFavorites is found but indLogin is not, id holds R.id.indLogin at the break and that
      // name is reported.
      id = R.id.indAboutUs;
      // findChildViewById searches rootView's descendants for the ID and returns null rather than
      // throwing when nothing matches.
      ImageView indAboutUs = ViewBindings.findChildViewById(rootView, id);
      if (indAboutUs == null) {
        break missingId;
      }

      id = R.id.indArticleContent;
      ImageView indArticleContent = ViewBindings.findChildViewById(rootView, id);
      if (indArticleContent == null) {
        break missingId;
      }

      id = R.id.indContact;
      ImageView indContact = ViewBindings.findChildViewById(rootView, id);
      if (indContact == null) {
        break missingId;
      }

      id = R.id.indFavorites;
      ImageView indFavorites = ViewBindings.findChildViewById(rootView, id);
      if (indFavorites == null) {
        break missingId;
      }

      id = R.id.indLogin;
      ImageView indLogin = ViewBindings.findChildViewById(rootView, id);
      if (indLogin == null) {
        break missingId;
      }

      id = R.id.indLogout;
      ImageView indLogout = ViewBindings.findChildViewById(rootView, id);
      if (indLogout == null) {
        break missingId;
      }

      id = R.id.indNewsletter;
      ImageView indNewsletter = ViewBindings.findChildViewById(rootView, id);
      if (indNewsletter == null) {
        break missingId;
      }

      id = R.id.indNotification;
      ImageView indNotification = ViewBindings.findChildViewById(rootView, id);
      if (indNotification == null) {
        break missingId;
      }

      id = R.id.indPolicy;
      ImageView indPolicy = ViewBindings.findChildViewById(rootView, id);
      if (indPolicy == null) {
        break missingId;
      }

      id = R.id.indReadingExperience;
      ImageView indReadingExperience = ViewBindings.findChildViewById(rootView, id);
      if (indReadingExperience == null) {
        break missingId;
      }

      id = R.id.indSubscribe;
      ImageView indSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (indSubscribe == null) {
        break missingId;
      }

      id = R.id.indTerms;
      ImageView indTerms = ViewBindings.findChildViewById(rootView, id);
      if (indTerms == null) {
        break missingId;
      }

      id = R.id.indUpgrade;
      ImageView indUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (indUpgrade == null) {
        break missingId;
      }

      id = R.id.indWeather;
      ImageView indWeather = ViewBindings.findChildViewById(rootView, id);
      if (indWeather == null) {
        break missingId;
      }

      id = R.id.ivLoginIcon;
      ImageView ivLoginIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivLoginIcon == null) {
        break missingId;
      }

      id = R.id.ivLogoutIcon;
      ImageView ivLogoutIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoutIcon == null) {
        break missingId;
      }

      id = R.id.ivSubscribeIcon;
      ImageView ivSubscribeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSubscribeIcon == null) {
        break missingId;
      }

      id = R.id.ivUpgradeIcon;
      ImageView ivUpgradeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivUpgradeIcon == null) {
        break missingId;
      }

      // The line lookups are typed View, so only presence is checked, not class.
      id = R.id.lineArticleContent;
      View lineArticleContent = ViewBindings.findChildViewById(rootView, id);
      if (lineArticleContent == null) {
        break missingId;
      }

      id = R.id.lineFavorites;
      View lineFavorites = ViewBindings.findChildViewById(rootView, id);
      if (lineFavorites == null) {
        break missingId;
      }

      id = R.id.lineLogin;
      View lineLogin = ViewBindings.findChildViewById(rootView, id);
      if (lineLogin == null) {
        break missingId;
      }

      id = R.id.lineLogout;
      View lineLogout = ViewBindings.findChildViewById(rootView, id);
      if (lineLogout == null) {
        break missingId;
      }

      id = R.id.lineNewsletter;
      View lineNewsletter = ViewBindings.findChildViewById(rootView, id);
      if (lineNewsletter == null) {
        break missingId;
      }

      id = R.id.lineReadingExperience;
      View lineReadingExperience = ViewBindings.findChildViewById(rootView, id);
      if (lineReadingExperience == null) {
        break missingId;
      }

      id = R.id.lineSubscribe;
      View lineSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (lineSubscribe == null) {
        break missingId;
      }

      id = R.id.lineUpgrade;
      View lineUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (lineUpgrade == null) {
        break missingId;
      }

      // The ll lookups begin here; each assignment also checks the LinearLayout type, as noted on
      // the fields.
      id = R.id.llAbout;
      LinearLayout llAbout = ViewBindings.findChildViewById(rootView, id);
      if (llAbout == null) {
        break missingId;
      }

      id = R.id.llContact;
      LinearLayout llContact = ViewBindings.findChildViewById(rootView, id);
      if (llContact == null) {
        break missingId;
      }

      id = R.id.llFavorites;
      LinearLayout llFavorites = ViewBindings.findChildViewById(rootView, id);
      if (llFavorites == null) {
        break missingId;
      }

      id = R.id.llLogin;
      LinearLayout llLogin = ViewBindings.findChildViewById(rootView, id);
      if (llLogin == null) {
        break missingId;
      }

      id = R.id.llLogout;
      LinearLayout llLogout = ViewBindings.findChildViewById(rootView, id);
      if (llLogout == null) {
        break missingId;
      }

      id = R.id.llNewsletter;
      LinearLayout llNewsletter = ViewBindings.findChildViewById(rootView, id);
      if (llNewsletter == null) {
        break missingId;
      }

      id = R.id.llNotification;
      LinearLayout llNotification = ViewBindings.findChildViewById(rootView, id);
      if (llNotification == null) {
        break missingId;
      }

      id = R.id.llPolicy;
      LinearLayout llPolicy = ViewBindings.findChildViewById(rootView, id);
      if (llPolicy == null) {
        break missingId;
      }

      id = R.id.llReadingExperience;
      LinearLayout llReadingExperience = ViewBindings.findChildViewById(rootView, id);
      if (llReadingExperience == null) {
        break missingId;
      }

      id = R.id.llSubscribe;
      LinearLayout llSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (llSubscribe == null) {
        break missingId;
      }

      id = R.id.llTerms;
      LinearLayout llTerms = ViewBindings.findChildViewById(rootView, id);
      if (llTerms == null) {
        break missingId;
      }

      id = R.id.llTextSettings;
      LinearLayout llTextSettings = ViewBindings.findChildViewById(rootView, id);
      if (llTextSettings == null) {
        break missingId;
      }

      id = R.id.llUpgrade;
      LinearLayout llUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (llUpgrade == null) {
        break missingId;
      }

      id = R.id.llWeather;
      LinearLayout llWeather = ViewBindings.findChildViewById(rootView, id);
      if (llWeather == null) {
        break missingId;
      }

      // The root is taken as svMain without a lookup and without updating id; a root that is not a
      // ScrollView throws ClassCastException here instead of reaching the missing-view message.
      ScrollView svMain = (ScrollView) rootView;

      // Lookups resume after the root cast; id is reassigned first, so it never still holds
      // R.id.llWeather when a TextView lookup fails.
      id = R.id.tvAbout;
      TextView tvAbout = ViewBindings.findChildViewById(rootView, id);
      if (tvAbout == null) {
        break missingId;
      }

      id = R.id.tvAboutUs;
      TextView tvAboutUs = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutUs == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      // The layout ID here differs in form from the field name tvAppSetting, so searching the
      // layout for the field name will not find this view.
      id = R.id.tv_app_setting;
      TextView tvAppSetting = ViewBindings.findChildViewById(rootView, id);
      if (tvAppSetting == null) {
        break missingId;
      }

      id = R.id.tvArticleContent;
      TextView tvArticleContent = ViewBindings.findChildViewById(rootView, id);
      if (tvArticleContent == null) {
        break missingId;
      }

      id = R.id.tvContact;
      TextView tvContact = ViewBindings.findChildViewById(rootView, id);
      if (tvContact == null) {
        break missingId;
      }

      id = R.id.tvFavorites;
      TextView tvFavorites = ViewBindings.findChildViewById(rootView, id);
      if (tvFavorites == null) {
        break missingId;
      }

      id = R.id.tvLogin;
      TextView tvLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvLogin == null) {
        break missingId;
      }

      id = R.id.tvLogout;
      TextView tvLogout = ViewBindings.findChildViewById(rootView, id);
      if (tvLogout == null) {
        break missingId;
      }

      id = R.id.tvNewsletter;
      TextView tvNewsletter = ViewBindings.findChildViewById(rootView, id);
      if (tvNewsletter == null) {
        break missingId;
      }

      id = R.id.tvNotificationSettings;
      TextView tvNotificationSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationSettings == null) {
        break missingId;
      }

      id = R.id.tvNotifications;
      TextView tvNotifications = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifications == null) {
        break missingId;
      }

      id = R.id.tvPolicy;
      TextView tvPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPolicy == null) {
        break missingId;
      }

      id = R.id.tvReadingExperience;
      TextView tvReadingExperience = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingExperience == null) {
        break missingId;
      }

      id = R.id.tvSubscribe;
      TextView tvSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscribe == null) {
        break missingId;
      }

      id = R.id.tvTermsOfUse;
      TextView tvTermsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (tvTermsOfUse == null) {
        break missingId;
      }

      id = R.id.tvUpgrade;
      TextView tvUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (tvUpgrade == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means every listed view was found.
      id = R.id.tvWeather;
      TextView tvWeather = ViewBindings.findChildViewById(rootView, id);
      if (tvWeather == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly; rootView is cast again, which
      // cannot fail here because the same cast already succeeded for svMain.
      return new FragmentProfileBinding((ScrollView) rootView, indAboutUs, indArticleContent,
          indContact, indFavorites, indLogin, indLogout, indNewsletter, indNotification, indPolicy,
          indReadingExperience, indSubscribe, indTerms, indUpgrade, indWeather, ivLoginIcon,
          ivLogoutIcon, ivSubscribeIcon, ivUpgradeIcon, lineArticleContent, lineFavorites, lineLogin,
          lineLogout, lineNewsletter, lineReadingExperience, lineSubscribe, lineUpgrade, llAbout,
          llContact, llFavorites, llLogin, llLogout, llNewsletter, llNotification, llPolicy,
          llReadingExperience, llSubscribe, llTerms, llTextSettings, llUpgrade, llWeather, svMain,
          tvAbout, tvAboutUs, tvAccount, tvAppSetting, tvArticleContent, tvContact, tvFavorites,
          tvLogin, tvLogout, tvNewsletter, tvNotificationSettings, tvNotifications, tvPolicy,
          tvReadingExperience, tvSubscribe, tvTermsOfUse, tvUpgrade, tvUserName, tvWeather);
    }
    // Only reached through a break, with id still holding the failed lookup's ID. The local String
    // reuses the label's name, which Java allows because labels and variables live in separate
    // namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Resolving the ID to its resource name makes the failure readable, for example "Missing
    // required view with ID: com.callavia.android:id/tvWeather", instead of a bare integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
