/*
 * Loads publications, their editions and a generated PDF from the repository on the IO dispatcher,
 * and exposes each result through LiveData for the UI to observe. Each load posts isLoading true
 * before it calls the repository and false after it finishes. Failures are printed, sent to
 * Crashlytics and posted as errorMessage, which the UI clears with consumeError.
 */
package com.callavia.android.eedition.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callavia.android.eedition.EEditionRepository
import com.callavia.android.eedition.model.Edition
import com.callavia.android.eedition.model.Publication
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


@HiltViewModel
class EEditionViewModel @Inject constructor(private val repository: EEditionRepository) : ViewModel()  {

    private val _publications = MutableLiveData<List<Publication>>()
    val publications: LiveData<List<Publication>> get() = _publications

    private val _editions = MutableLiveData<List<Edition>>()
    val editions: LiveData<List<Edition>> get() = _editions

    /**
     * Set on the calling thread before the edition load starts, so it names the requested
     * publication even if that load fails.
     */
    var selectedPublication: Publication? = null

    private val _isLoading = MutableLiveData(false)
    val isLoading: MutableLiveData<Boolean> get() = _isLoading

    /**
     * Pairs the second value returned by the repository with the caller's isPrint flag.
     */
    private val _pdfData = MutableLiveData<Pair<String, Boolean>>()
    val pdfData: MutableLiveData<Pair<String, Boolean>> get() = _pdfData

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> get() = _errorMessage

    fun consumeError() {
        // Posting null clears the message, so an observer that subscribes again does not get the
        // last error a second time; observers must accept null.
        _errorMessage.postValue(null)
    }

    fun loadPublications() {
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.postValue(true)
            try {
                val publicationData = repository.getPublications()
                _publications.postValue(publicationData)

            } catch (ex: Exception) {
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
                // Falls back to "Error" when the exception has no message.
                _errorMessage.postValue(ex.message ?: "Error")
            }
            // Runs after the try/catch, so the flag is reset on both success and failure.
            isLoading.postValue(false)
        }
    }

    fun loadEditions(publication: Publication) {
        selectedPublication = publication
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.postValue(true)
            try {
                val editionsData = repository.getEditions(publication.id)
                _editions.postValue(editionsData)
            } catch (ex: Exception) {
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
                _errorMessage.postValue(ex.message ?: "Error")

            }
            isLoading.postValue(false)
        }
    }

    fun loadPdfData(id: String, isPrint: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.postValue(true)
            try {
                // Poll until the PDF is ready, at most five attempts
                for(i in 1..5){
                    val data = repository.getPdfFile(id)
                    // Only the exact status "complete" counts as ready; any other value is
                    // retried.
                    if (data.first == "complete"){
                        _pdfData.postValue(Pair(data.second, isPrint))
                        break
                    } else {
                        if(i == 5){
                            _errorMessage.postValue("Error creating PDF")
                        }
                        delay(3000)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
                _errorMessage.postValue(ex.message ?: "Error")
            }
            isLoading.postValue(false)
        }
    }

}
