package com.callavia.android.sections.viewmodel;

public final class SectionsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Field typed as the view model keeps that class referenced when class names are shrunk.
   */
  static SectionsViewModel keepFieldType;

  /**
   * Must equal the binds key name so both map entries refer to one class.
   */
  public static String lazyClassKeyName = "com.callavia.android.sections.viewmodel.SectionsViewModel";
}
