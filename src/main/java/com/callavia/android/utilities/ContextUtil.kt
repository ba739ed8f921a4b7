package com.callavia.android.utilities

import android.content.Context
import androidx.annotation.StringRes
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The application context for view models: strings and the device class. */
class ContextUtil @Inject constructor(@ApplicationContext private val context: Context) {

    fun getString(@StringRes id: Int): String = context.getString(id)

    fun isTablet(): Boolean = context.isDeviceTablet()
}
