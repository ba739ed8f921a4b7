/*
 * Shows a settings screen with two topic lists, available and selected, both backed by one shared
 * FavoritesViewModel. Dragging a selected row up or down forwards the move to the view model. When
 * the view model's updateAdapters flag becomes true, both lists are redrawn and the view model is
 * told. A checkbox stores the slider preference and logs an analytics event. Colors come from
 * CustomizationConfig.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.FragmentFavoritesBinding
import com.callavia.android.db.Prefs
import com.callavia.android.sections.adapter.FavoritesAdapter
import com.callavia.android.sections.viewmodel.FavoritesViewModel
import com.callavia.android.utilities.AnalyticsCollector
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class FavoritesFragment : Hilt_FavoritesFragment(R.layout.fragment_favorites) {

    private val viewModel: FavoritesViewModel by viewModels()
    /**
     * Assigned before selectedAdapter is built, because that adapter receives it; reading it
     * before onViewCreated throws.
     */
    private lateinit var touchHelper: ItemTouchHelper
    private lateinit var availableAdapter: FavoritesAdapter
    private lateinit var selectedAdapter: FavoritesAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentFavoritesBinding.bind(view)

        // vertical drag reorders the selected topics; swiping is disabled
        val callback = object: ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN,0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // The view model reorders the data by adapter position, so dragging row 0 onto row
                // 2 calls moveTopic(0, 2); returning true tells ItemTouchHelper to accept the
                // move.
                viewModel.moveTopic(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
                return true
            }

            // Swipe flags are 0, so this is never triggered.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {  }
        }
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(binding.rvSelected)

        binding.rvAvailable.layoutManager = LinearLayoutManager(requireContext())
        binding.rvSelected.layoutManager = LinearLayoutManager(requireContext())

        availableAdapter = FavoritesAdapter(viewModel)
        binding.rvAvailable.adapter = availableAdapter

        // Only this adapter gets the extra flag and the touch helper; the available list uses the
        // defaults.
        selectedAdapter = FavoritesAdapter(viewModel, true, touchHelper)
        binding.rvSelected.adapter = selectedAdapter

        // The saved state is set before the listener is attached, so restoring it neither logs an
        // event nor rewrites the preference.
        binding.cbSlider.isChecked = Prefs.shouldShowFavoritesSlider()
        binding.cbSlider.setOnCheckedChangeListener { buttonView, isChecked ->
            var bundle = Bundle()
            // Checked is logged as 1 and unchecked as 0.
            bundle.putInt("appearance",if (isChecked) 1 else 0)
            AnalyticsCollector.sendFirebaseEvent("slider_appearance", bundle)
            Prefs.setShowFavoritesSlider(isChecked)
        }


        //customize

        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)

        binding.tvHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvHeaderDescription.setTextColor(CustomizationConfig.sectionTextColor)
        binding.cbSlider.setTextColor(CustomizationConfig.sectionTextColor)
        binding.tvSelectedHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvAvailableHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvHeadlines.setTextColor(CustomizationConfig.sectionTextColor)

        binding.ivHome.setColorFilter(CustomizationConfig.sectionTextColor)

        binding.tvHeadlines.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)


        // The observer is tied to the view's lifecycle and ignores false values, so a refresh
        // happens only on true, followed by adaptersUpdated().
        viewModel.updateAdapters.observe(viewLifecycleOwner) {
            if (it) {
                availableAdapter.notifyDataSetChanged()
                selectedAdapter.notifyDataSetChanged()
                viewModel.adaptersUpdated()
            }
        }

        // Sent each time the view is created.
        AnalyticsCollector.sendScreenEvent("Settings (Section)")
    }
}
