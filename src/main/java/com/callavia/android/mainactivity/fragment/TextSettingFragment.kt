/*
 * Lets the user set reading text size with a seek bar or switch to dynamic font, saving each
 * change to Prefs immediately. A template text view previews the result. updateTemplate reads
 * Prefs, not widget state, so each listener writes Prefs before calling it.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.FragmentTextSettingBinding
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.AnalyticsCollector

class TextSettingFragment: Fragment(R.layout.fragment_text_setting) {
    private lateinit var binding: FragmentTextSettingBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentTextSettingBinding.bind(view)

        // Saved values are applied before the listeners are attached, so restoring them writes
        // nothing back.
        binding.seekBar.progress = Prefs.getFontSetting()

        binding.swDynamic.isChecked = Prefs.isDynamicFontEnabled()
        CustomizationConfig.setSecondaryColor(binding.swDynamic)

        // The slider is disabled while dynamic font is on, since its value is then ignored.
        binding.seekBar.isEnabled = !Prefs.isDynamicFontEnabled()

        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.tvTitle.setTextColor(CustomizationConfig.sectionHeaderColor)

        binding.tvTemplate.setTextColor(CustomizationConfig.sectionTextColor)

        updateTemplate()

        binding.swDynamic.setOnCheckedChangeListener { _, isChecked ->
            Prefs.setDynamicFontEnabled(isChecked)
            binding.seekBar.isEnabled = !isChecked
            updateTemplate()
        }

        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are saved; programmatic progress changes are skipped.
                if (fromUser) {
                    Prefs.setFontSetting(progress)
                    updateTemplate()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    override fun onResume() {
        super.onResume()
        AnalyticsCollector.sendScreenEvent(name="Settings (Reading)")
    }


    private fun updateTemplate() {
        // With dynamic font on the size is a fixed 15 in the unit from getTypedValue, whatever the
        // slider shows; otherwise the saved font value is used.
        binding.tvTemplate.setTextSize(Prefs.getTypedValue(), if (Prefs.isDynamicFontEnabled()) 15f else Prefs.getFontValue())
    }
}
