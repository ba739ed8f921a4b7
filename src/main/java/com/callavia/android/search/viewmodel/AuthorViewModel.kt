/*
 * Loads an author's profile and items from SearchRepository on the IO dispatcher and exposes them,
 * a loading flag and an error message as LiveData. Both loads go through one helper, so each sets
 * loading, reports any exception as the error and clears loading when it ends.
 */
package com.callavia.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.search.SearchRepository
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.SearchItem
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The author page: the author's public profile and the author's recent items.
 */
@HiltViewModel
class AuthorViewModel @Inject constructor(
    private val repository: SearchRepository
) : ViewModel() {

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean>
        get() = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?>
        get() = _errorMessage

    private val _authorItems = MutableLiveData<List<SearchItem>>()
    val authorItems: LiveData<List<SearchItem>>
        get() = _authorItems

    private val _author = MutableLiveData<Author>()
    val author: LiveData<Author>
        get() = _author

    fun consumeError() {
        // Setting null clears the error, so observers that check for null skip it.
        _errorMessage.postValue(null)
    }

    fun getAuthorProfile(id: String) = load { _author.postValue(repository.getAuthor(id)) }

    fun getAuthorsItems(id: String) = load { _authorItems.postValue(repository.getAuthorItems(id).items) }

    private fun load(block: suspend () -> Unit) {
        // Set synchronously with value, so load must be called on the main thread; the background
        // work below uses postValue. Two loads running together share this one flag, so the first
        // to finish clears it while the other is still running.
        _isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: Exception) {
                // An exception without a message is reported as "Error", and the LiveData that the
                // load was filling keeps its previous value.
                _errorMessage.postValue(e.message ?: "Error")
            }
            // Runs after a success and after a caught failure alike.
            _isLoading.postValue(false)
        }
    }
}
