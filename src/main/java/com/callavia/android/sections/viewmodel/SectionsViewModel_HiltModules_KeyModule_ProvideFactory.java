package com.callavia.android.sections.viewmodel;

import dagger.internal.Factory;

public final class SectionsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SectionsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Holder idiom gives one shared, lazily created stateless instance without synchronization.
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates to the module so the marker value stays defined in one place.
   */
  public static boolean provide() {
    return SectionsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SectionsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SectionsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
