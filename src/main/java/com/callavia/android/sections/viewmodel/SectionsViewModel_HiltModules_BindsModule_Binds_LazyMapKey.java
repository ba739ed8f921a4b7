package com.callavia.android.sections.viewmodel;

public final class SectionsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Field typed as the view model keeps that class referenced when class names are shrunk.
   */
  static SectionsViewModel keepFieldType;

  /**
   * String key must match the view model's binary name, or map lookup fails.
   */
  public static String lazyClassKeyName = "com.callavia.android.sections.viewmodel.SectionsViewModel";
}
