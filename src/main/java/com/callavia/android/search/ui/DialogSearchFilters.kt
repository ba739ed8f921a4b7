/*
 * A bottom sheet lets the user edit a search query, a date range, a sort field and a sort order,
 * then start the search. Sort, order and dates are written into the parent fragment's
 * SearchViewModel as soon as each is picked. The query text reaches the view model only when the
 * search button posts it. onViewCreated first fills the views from the arguments and the view
 * model, then wires the listeners. Dates move between the pickers and the view model as MM/dd/yyyy
 * text.
 */
package com.callavia.android.search.ui

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.DialogSearchFiltersBinding
import com.callavia.android.search.viewmodel.SearchViewModel
import java.util.Calendar
import java.util.Locale

/**
 * The fragment manager given to show must belong to a fragment that holds the SearchViewModel,
 * because onViewCreated looks it up through requireParentFragment, which throws when there is no
 * parent fragment.
 */
class DialogSearchFilters : BottomSheetDialogFragment(R.layout.dialog_search_filters) {

    private lateinit var binding: DialogSearchFiltersBinding

    private lateinit var viewModel: SearchViewModel
    /**
     * Read from the arguments on every access; requireArguments throws if the sheet was built
     * without show.
     */
    private val query: String
        get() = requireArguments().getString("query", "")

    companion object {
        fun show(
            supportFragmentManager: FragmentManager,
            query: String,
        ) = DialogSearchFilters().also {
            // The query goes in the arguments, which onViewCreated reads, so a sheet the system
            // recreates keeps it.
            it.arguments = Bundle().apply { putString("query", query) }
            // setStyle has to run before show, because the style is applied when the dialog is
            // created.
            it.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBottomSheetDialogTheme)
        }.show(supportFragmentManager, "dialog")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = DialogSearchFiltersBinding.bind(view)
        // Scoping to the parent fragment gives the sheet and the search screen one shared
        // instance, so every filter change here is seen there at once.
        viewModel = ViewModelProvider(requireParentFragment()).get(SearchViewModel::class.java)
        binding.etQuery.setText(query)
        binding.tvFrom.text = viewModel.dateFrom
        binding.tvTo.text = viewModel.dateTo
        // These calls restore the highlight for the stored choices and store them again, so
        // viewModel must already be assigned.
        setSortBy(viewModel.sortBy)
        setOrder(viewModel.order)

        binding.tvRelevance.setOnClickListener {
            setSortBy(SearchViewModel.SortBy.RELEVANCE)
        }
        binding.tvTitle.setOnClickListener {
            setSortBy(SearchViewModel.SortBy.TITLE)
        }
        binding.tvStartTime.setOnClickListener {
            setSortBy(SearchViewModel.SortBy.START_TIME)
        }
        binding.tvAscending.setOnClickListener {
            setOrder(SearchViewModel.Order.ASC)
        }
        binding.tvDescending.setOnClickListener {
            setOrder(SearchViewModel.Order.DESC)
        }
        // The picker opens on today's date unless a stored start date can be parsed.
        binding.tvFrom.setOnClickListener {
            val cal: Calendar = Calendar.getInstance()
            var myYear = cal.get(Calendar.YEAR)
            // Month is kept 1-based here, matching the stored MM/dd/yyyy text
            var monthFrom = cal.get(Calendar.MONTH) + 1
            var dayFrom = cal.get(Calendar.DAY_OF_MONTH)

            // Example: "03/07/2024" splits to 03, 07 and 2024, giving month 3, day 7 and year
            // 2024. If a part fails to parse, the exception is caught. Fields set before the
            // failure keep their parsed values and the rest stay at today's. So "03/x/2024" keeps
            // month 3 but today's day and year.
            if (viewModel.dateFrom.isNotEmpty()) {
                try {
                    val input = viewModel.dateFrom
                    val regex = Regex("/")

// Split the input using the regular expression, and drop trailing empty strings
                    val dateSplitList = input.split(regex).dropLastWhile { it.isEmpty() }

// Convert the list to an array
                    val dateSplit = dateSplitList.toTypedArray()
                    monthFrom = dateSplit[0].toInt()
                    dayFrom = dateSplit[1].toInt()
                    myYear = dateSplit[2].toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // DatePickerDialog uses 0-based months, so the month is lowered by one when opening
            // and raised by one when formatting. Picking March gives month 2, which is written as
            // "03".
            val datePickerDialog = DatePickerDialog(
                requireContext(),
                DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                    val dateTxtFrom = String.format(
                        Locale.getDefault(),
                        "%02d/%02d/%d",
                        month + 1,
                        dayOfMonth,
                        year,
                    )
                    // The date is stored immediately, so it stays in force even if the sheet is
                    // closed without pressing search.
                    viewModel.dateFrom = dateTxtFrom
                    binding.tvFrom.text = viewModel.dateFrom
                },
                myYear,
                monthFrom.minus(1),
                dayFrom,
            )
            datePickerDialog.show()
        }

        // Works the same way as the start-date picker but reads and writes dateTo.
        binding.tvTo.setOnClickListener {
            val cal = Calendar.getInstance()

            var myYear = cal.get(Calendar.YEAR)
            // Month is kept 1-based here, matching the stored MM/dd/yyyy text
            var monthTo = cal.get(Calendar.MONTH) + 1
            var dayTo = cal.get(Calendar.DAY_OF_MONTH)
            if (viewModel.dateTo.isNotEmpty()) {
                try {
                    val input = viewModel.dateTo
                    val regex = Regex("/")

// Split the input using the regular expression, and drop trailing empty strings
                    val dateSplitList = input.split(regex).dropLastWhile { it.isEmpty() }

// Convert the list to an array
                    val dateSplit = dateSplitList.toTypedArray()

                    monthTo = dateSplit[0].toInt()
                    dayTo = dateSplit[1].toInt()
                    myYear = dateSplit[2].toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val datePickerDialog = DatePickerDialog(
                requireContext(),
                DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                    val dateTxtTo = String.format(
                        Locale.getDefault(),
                        "%02d/%02d/%d",
                        month + 1,
                        dayOfMonth,
                        year,
                    )
                    viewModel.dateTo = dateTxtTo
                    binding.tvTo.text = viewModel.dateTo
                },
                myYear,
                monthTo.minus(1),
                dayTo,
            )
            datePickerDialog.show()
        }

        CustomizationConfig.setSelectedColors(binding.bSearch)

        binding.bSearch.setOnClickListener {
            // postValue hands the query to observers asynchronously, after dismiss has run. By
            // then the sort, order and dates are already in the view model.
            viewModel.query.postValue(binding.etQuery.text.toString())
            dismiss()
        }
    }

    /**
     * The chosen option gets the configured button colour in bold, and the other two are set to
     * black and normal. Each branch sets all three views, so the result does not depend on what
     * was highlighted before.
     */
    private fun setSortBy(sortBy: SearchViewModel.SortBy) {
        viewModel.sortBy = sortBy
        when (sortBy) {
            SearchViewModel.SortBy.RELEVANCE -> {
                binding.tvRelevance.setTextColor(CustomizationConfig.buttonColor)
                binding.tvRelevance.setTypeface(null, Typeface.BOLD)
                binding.tvTitle.setTextColor(Color.BLACK)
                binding.tvTitle.setTypeface(null, Typeface.NORMAL)
                binding.tvStartTime.setTextColor(Color.BLACK)
                binding.tvStartTime.setTypeface(null, Typeface.NORMAL)
            }
            SearchViewModel.SortBy.TITLE -> {
                binding.tvTitle.setTextColor(CustomizationConfig.buttonColor)
                binding.tvTitle.setTypeface(null, Typeface.BOLD)
                binding.tvRelevance.setTextColor(Color.BLACK)
                binding.tvRelevance.setTypeface(null, Typeface.NORMAL)
                binding.tvStartTime.setTextColor(Color.BLACK)
                binding.tvStartTime.setTypeface(null, Typeface.NORMAL)
            }
            SearchViewModel.SortBy.START_TIME -> {
                binding.tvStartTime.setTextColor(CustomizationConfig.buttonColor)
                binding.tvStartTime.setTypeface(null, Typeface.BOLD)
                binding.tvTitle.setTextColor(Color.BLACK)
                binding.tvTitle.setTypeface(null, Typeface.NORMAL)
                binding.tvRelevance.setTextColor(Color.BLACK)
                binding.tvRelevance.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * Same approach as setSortBy for the two order views: the chosen one is coloured and bold, and
     * the other is reset to black and normal.
     */
    private fun setOrder(order: SearchViewModel.Order) {
        viewModel.order = order
        when (order) {
            SearchViewModel.Order.ASC -> {
                binding.tvAscending.setTextColor(CustomizationConfig.buttonColor)
                binding.tvAscending.setTypeface(null, Typeface.BOLD)
                binding.tvDescending.setTextColor(Color.BLACK)
                binding.tvDescending.setTypeface(null, Typeface.NORMAL)
            }
            SearchViewModel.Order.DESC -> {
                binding.tvDescending.setTextColor(CustomizationConfig.buttonColor)
                binding.tvDescending.setTypeface(null, Typeface.BOLD)
                binding.tvAscending.setTextColor(Color.BLACK)
                binding.tvAscending.setTypeface(null, Typeface.NORMAL)
            }
        }
    }
}
