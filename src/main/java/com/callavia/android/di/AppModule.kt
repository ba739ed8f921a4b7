package com.callavia.android.di

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.callavia.android.appsetup.ConfigRepository
import com.callavia.android.appsetup.ConfigRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.sections.BookmarkRepositoryImpl
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideRequestQueue(@ApplicationContext context: Context): RequestQueue = Volley.newRequestQueue(context)

    @Provides
    fun provideConfigRepository(repository: ConfigRepositoryImpl): ConfigRepository = repository

    @Provides
    fun provideNotificationRepository(repository: NotificationRepositoryImpl): NotificationRepository = repository

    @Provides
    fun provideBookmarkRepository(repository: BookmarkRepositoryImpl): BookmarkRepository = repository
}
