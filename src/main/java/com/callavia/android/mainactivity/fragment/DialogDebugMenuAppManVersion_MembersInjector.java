/*
 * Fills the MainRepository field of a DialogDebugMenuAppManVersion instance through Dagger's
 * MembersInjector contract. injectMembers takes one repository from the stored provider and passes
 * it to the static injectRepository, which writes the field directly. The create overloads accept
 * a Dagger or a javax.inject provider and adapt the latter first.
 */
package com.callavia.android.mainactivity.fragment;

import com.callavia.android.mainactivity.repository.MainRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DialogDebugMenuAppManVersion_MembersInjector implements MembersInjector<DialogDebugMenuAppManVersion> {
  private final Provider<MainRepository> repositoryProvider;

  public DialogDebugMenuAppManVersion_MembersInjector(Provider<MainRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<DialogDebugMenuAppManVersion> create(
      Provider<MainRepository> repositoryProvider) {
    return new DialogDebugMenuAppManVersion_MembersInjector(repositoryProvider);
  }

  public static MembersInjector<DialogDebugMenuAppManVersion> create(
      javax.inject.Provider<MainRepository> repositoryProvider) {
    return new DialogDebugMenuAppManVersion_MembersInjector(Providers.asDaggerProvider(repositoryProvider));
  }

  @Override
  public void injectMembers(DialogDebugMenuAppManVersion instance) {
    // get() runs on every injection, so whether instances share one repository depends on how the
    // provider is scoped.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(DialogDebugMenuAppManVersion instance,
      MainRepository repository) {
    instance.repository = repository;
  }
}
