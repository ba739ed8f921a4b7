/*
 * Builds a SectionsViewModel for Dagger from a ConfigRepository, which is fetched from the stored
 * provider each time get() is called. Both create overloads wrap the given provider, and the
 * javax.inject one is first adapted to a Dagger provider.
 */
package com.callavia.android.sections.viewmodel;

import com.callavia.android.appsetup.ConfigRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SectionsViewModel_Factory implements Factory<SectionsViewModel> {
  private final Provider<ConfigRepository> repositoryProvider;

  public SectionsViewModel_Factory(Provider<ConfigRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SectionsViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static SectionsViewModel_Factory create(
      javax.inject.Provider<ConfigRepository> repositoryProvider) {
    return new SectionsViewModel_Factory(Providers.asDaggerProvider(repositoryProvider));
  }

  public static SectionsViewModel_Factory create(Provider<ConfigRepository> repositoryProvider) {
    return new SectionsViewModel_Factory(repositoryProvider);
  }

  /**
   * Static, so code that already holds a ConfigRepository can build the view model without going
   * through a provider.
   */
  public static SectionsViewModel newInstance(ConfigRepository repository) {
    return new SectionsViewModel(repository);
  }
}
