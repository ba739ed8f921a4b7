package com.callavia.android.mainactivity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The main screen's state, shared by its fragments: navigation requests go through openFragment
 * and reach the activity as showFragment (the screen's tag and the data it opens with).
 */
class MainViewModel : ViewModel() {
    val showFragment = MutableLiveData<Pair<String, Any>?>()

    fun openFragment(tag: String, data: Any? = null) {
        showFragment.value = Pair(tag, data ?: "")
    }
}
