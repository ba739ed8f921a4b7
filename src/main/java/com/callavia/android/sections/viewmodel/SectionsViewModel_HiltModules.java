package com.callavia.android.sections.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SectionsViewModel_HiltModules {
  private SectionsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the view model into the Hilt view model map under a lazily resolved class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SectionsViewModel.class)
    public abstract ViewModel binds(SectionsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks the class as a Hilt view model in the key set; the value true is only a presence
     * marker.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SectionsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
