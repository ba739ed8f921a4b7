/*
 * Keeps the local bookmark database in step with the server and exposes the content-type tabs and
 * the bookmarks of the chosen tab as LiveData. syncBookmarks runs on the IO dispatcher: it pushes
 * unsynced local bookmarks, pulls every list's assets into the database, marks rows synced,
 * deletes rows not returned, and then calls getBookmarkLists. getBookmarkLists in turn calls
 * selectBookmarkList, so one sync refreshes the tabs and then the bookmark list. Every LiveData is
 * updated with postValue, so these methods can run off the main thread.
 */
package com.callavia.android.sections.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callavia.android.R
import com.callavia.android.db.DbUtil
import com.callavia.android.db.model.Bookmark
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.ContextUtil

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class BookmarkViewModel @Inject constructor(
    private val repository: BookmarkRepository,
    private val contextUtil: ContextUtil
) : ViewModel() {

    private val _isLoading = MutableLiveData<Boolean>()
    private val _errorMessage = MutableLiveData<String?>()

    /**
     * Starts as "article" and is overwritten by each selectBookmarkList call, including the
     * automatic one from getBookmarkLists.
     */
    var typeSelected = "article"

    /**
     * Returns the mutable holder itself, which is how syncBookmarks posts through it.
     */
    fun isLoading() = _isLoading
    fun getErrorMessage(): LiveData<String?> = _errorMessage
    /**
     * Resetting to null lets an observer tell a shown error apart from a new one.
     */
    fun consumeError() {
        _errorMessage.postValue(null)
    }

    private val _lists = MutableLiveData<List<Pair<String, String>>>()
    val lists: LiveData<List<Pair<String, String>>>
        get() = _lists

    private val _bookmarks = MutableLiveData<List<Bookmark>>()
    val bookmarks: LiveData<List<Bookmark>>
        get() = _bookmarks

    fun syncBookmarks() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                // Local changes are pushed before the server lists are read, so the pull below
                // already includes them.
                for (bookmark in DbUtil.getUnsyncedBookmarks()) {
                    repository.saveBookmark(bookmark, UserProfile.getAuthToken())
                }

                val savedBookmarks = mutableListOf<Bookmark>()
                for (listId in repository.getBookmarkLists(UserProfile.getAuthToken())) {
                    val assets = repository.getBookmarkAssets(listId, UserProfile.getAuthToken())
                    savedBookmarks.addAll(assets)

                    for (savedBookmark in savedBookmarks) {
                        if (!DbUtil.isBookmarked(savedBookmark.id)) {
                            // bookmark is not in db, add
                            DbUtil.saveBookmark(savedBookmark, false)
                        } else {
                            // bookmark already in db, update
                            DbUtil.updateBookmark(savedBookmark)
                        }
                    }
                }

                // Runs once every list is fetched, so only a bookmark that is in none of them is
                // deleted, and a failed call above deletes nothing.
                for (localBookmark in DbUtil.getBookmarks()) {
                    if (!localBookmark.synced) {
                        // bookmark not marked as synced, mark synced
                        DbUtil.setBookmarkSynced(localBookmark)
                    }
                    // A failure anywhere above jumps to the catch, so this delete never runs on a
                    // partial server result.
                    if (!savedBookmarks.contains(localBookmark)) {
                        // bookmark we have is not in saved bookmarks
                        DbUtil.deleteBookmark(localBookmark, false)
                    }
                }

                getBookmarkLists()
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                _errorMessage.postValue(e.message ?: "Error")
            }
            // This sits after the try/catch, so loading is cleared on success and on failure.
            isLoading().postValue(false)
        }
    }

    /**
     * Builds tabs only for content types that occur in the database, in the fixed order below. For
     * example, if stored bookmarks are only "pdf" and "video", the tabs are videos then pdf, and
     * "video" is selected.
     */
    fun getBookmarkLists() {
        val tempLists = mutableListOf(
            Pair(contextUtil.getString(R.string.articles), "article"),
            Pair(contextUtil.getString(R.string.videos), "video"),
            Pair(contextUtil.getString(R.string.collections), "collection"),
            Pair(contextUtil.getString(R.string.images), "image"),
            Pair(contextUtil.getString(R.string.html), "html"),
            Pair(contextUtil.getString(R.string.pdf), "pdf")
        )
        val types = mutableSetOf<String>()
        for (bookmark in DbUtil.getBookmarks()) {
            // A bookmark with a null contentType adds no type, so it never gets a tab.
            bookmark.contentType?.let { types.add(it) }
        }
        val filteredLists = tempLists.filter { types.contains(it.second) }
        _lists.postValue(filteredLists)

        // With no bookmarks, no tab is selected and the bookmark LiveData keeps its previous
        // value.
        if (filteredLists.isNotEmpty()) {
            selectBookmarkList(filteredLists[0].second)
        }
    }

    fun selectBookmarkList(assetType: String) {
        typeSelected = assetType
        val tempAssets = mutableListOf<Bookmark>()
        for (bookmark in DbUtil.getBookmarks()) {
            if (bookmark.contentType == typeSelected) {
                tempAssets.add(bookmark)
            }
        }
        // The list is shown in the reverse of the order DbUtil.getBookmarks returns.
        tempAssets.reverse()
        _bookmarks.postValue(tempAssets)
    }

}
