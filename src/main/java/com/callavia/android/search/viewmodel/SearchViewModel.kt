package com.callavia.android.search.viewmodel

class SearchViewModel {

    enum class SortBy {
        RELEVANCE,
        TITLE,
        START_TIME
    }
}
