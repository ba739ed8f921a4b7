package com.callavia.android.utilities

import android.content.Context
import android.content.res.Configuration

/** Large and extra-large screens count as tablets. */
fun Context.isDeviceTablet(): Boolean =
    (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
