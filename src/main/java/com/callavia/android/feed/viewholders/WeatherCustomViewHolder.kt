/*
 * Shows a weather settings card where the user either refreshes the current location or enters a
 * zip code to load weather for it. The bind sets the card's colors and prefills the field from
 * AppConfig. It wires the update button to a MainViewModel scoped to the activity. It also
 * registers a zipcode observer, so the field follows the model's zip code.
 */
package com.callavia.android.feed.viewholders

import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.BlockWeatherCustomBinding
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.hideKeyboard
import com.callavia.android.utilities.observeInPlaceOf

class WeatherCustomViewHolder(val binding: BlockWeatherCustomBinding) :
    RecyclerView.ViewHolder(
        binding.root
    ), MainFeedViewHolder {
    /**
     * Null before the first bind; afterwards it holds the observer that the next bind passes to
     * observeInPlaceOf.
     */
    private var zipcodeObserver: Observer<String>? = null

    override fun bindViewHolder(block: Block) {
        binding.clMain.setBackgroundColor( block.backgroundColorNoCustomization )

        // Header
        if (block.title.isEmpty()) {
            binding.tvTitle.visibility = View.GONE
        } else {
            binding.tvTitle.text = block.title
            binding.tvTitle.setTextColor( CustomizationConfig.getBlockTitleColor() )
            binding.tvTitle.visibility = View.VISIBLE
        }
        binding.vAccent.visibility = CustomizationConfig.getAccentBarVisibility(block)
        binding.vAccent.setBackgroundColor( CustomizationConfig.getAccentColor(block))

        binding.tvHeader.setTextColor( block.textColorNoCustomization )
        binding.tvHeaderDescription.setTextColor( block.textColorNoCustomization )
        binding.tvUseCurrentLocation.setTextColor( block.textColorNoCustomization )
        binding.tvZipcodeDescription.setTextColor( block.textColorNoCustomization )
        // The button takes its colors from CustomizationConfig rather than from the block.
        CustomizationConfig.setSelectedColors( binding.bUpdate )

        // This prefill can be overwritten by the observer below once the model emits a non-empty
        // zip code.
        binding.etZipcode.setText( AppConfig.zipcode )
        val activity = itemView.activity()
        val model = ViewModelProvider(activity).get(MainViewModel::class.java)

        // If the button click is chosen, see if the user wants to update current location or get
        // weather for an entered zip code
        binding.bUpdate.setOnClickListener {
            // A checked switch wins: the text field is ignored and not validated.
            if ( binding.swLocation.isChecked ) {
                model.updateLocation()
            } else {
                val zipcode = binding.etZipcode.text.toString()
                // The keyboard is hidden before validation, so it closes whether or not the error
                // dialog appears.
                hideKeyboard(activity)
                // Only the length is checked. For example, "9021" shows the dialog and returns
                // without saving or loading anything.
                if ( zipcode.length != 5 ) {
                    DialogSimpleMessage.create( activity.getString(R.string.invalid_zipcode ), activity.supportFragmentManager )
                    return@setOnClickListener
                }
                // The zip code is saved to Prefs before the weather load is requested.
                Prefs.setZipcode( zipcode )
                model.loadWeather( zipcode )
            }
        }
        // Registered with the activity as owner; each bind replaces this holder's earlier
        // observer.
        zipcodeObserver = model.getZipcode().observeInPlaceOf( zipcodeObserver, activity ) {
            // Empty emissions are skipped, so they never blank the field or the AppConfig prefill.
            if ( it.isNotEmpty() ) {
                binding.etZipcode.setText( it )
            }
        }
    }
}
