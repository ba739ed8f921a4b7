/*
 * Hilt module in the singleton component. It hands out one app-wide Volley queue and binds each
 * repository interface to its implementation class. The repository provides are unscoped, so
 * whether an instance is shared depends on how each implementation is itself bound. Code that
 * cannot take injection reaches the article detail repository through an entry point on the
 * application's component.
 */
package com.callavia.android.di

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.callavia.android.appsetup.ConfigRepository
import com.callavia.android.appsetup.ConfigRepositoryImpl
import com.callavia.android.articledetail.ArticleDetailRepository
import com.callavia.android.articledetail.ArticleDetailRepositoryImpl
import com.callavia.android.eedition.EEditionRepository
import com.callavia.android.eedition.EEditionRepositoryImpl
import com.callavia.android.mainactivity.repository.MainRepository
import com.callavia.android.mainactivity.repository.MainRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepository
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import com.callavia.android.search.SearchRepository
import com.callavia.android.search.SearchRepositoryImpl
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.sections.BookmarkRepositoryImpl
import com.callavia.android.user.UserRepository
import com.callavia.android.user.UserRepositoryImpl
import dagger.Module
import dagger.Provides
import dagger.hilt.EntryPoint
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Scoped to the singleton component and built from the application context, so every injection
     * gets the same queue and the queue holds no activity.
     */
    @Provides
    @Singleton
    fun provideRequestQueue(@ApplicationContext context: Context): RequestQueue = Volley.newRequestQueue(context)

    /**
     * Hilt supplies the implementation through its own binding and returns it as the interface;
     * the other repository bindings below follow the same pattern.
     */
    @Provides
    fun provideConfigRepository(repository: ConfigRepositoryImpl): ConfigRepository = repository

    @Provides
    fun provideNotificationRepository(repository: NotificationRepositoryImpl): NotificationRepository = repository

    @Provides
    fun provideBookmarkRepository(repository: BookmarkRepositoryImpl): BookmarkRepository = repository

    @Provides
    fun provideUserRepository(repository: UserRepositoryImpl): UserRepository = repository

    @Provides
    fun provideArticleDetailRepository(repository: ArticleDetailRepositoryImpl): ArticleDetailRepository = repository

    @Provides
    fun provideMainRepository(repository: MainRepositoryImpl): MainRepository = repository

    @Provides
    fun provideWeatherRepository(repository: WeatherRepositoryImpl): WeatherRepository = repository

    @Provides
    fun provideSearchRepository(repository: SearchRepositoryImpl): SearchRepository = repository

    @Provides
    fun provideEEditionRepository(repository: EEditionRepositoryImpl): EEditionRepository = repository

    // For callers outside Hilt's reach (utilities, dialogs): the same repository the view models get.
    fun getArticleDetailRepository(context: Context): ArticleDetailRepository =
        EntryPointAccessors.fromApplication(context.applicationContext, RepositoryEntryPoint::class.java).articleDetailRepository()

    /**
     * An entry point into the singleton component. EntryPointAccessors.fromApplication uses it to
     * fetch the binding, and getArticleDetailRepository passes the application context, so any
     * Context works as its argument.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RepositoryEntryPoint {
        fun articleDetailRepository(): ArticleDetailRepository
    }
}
