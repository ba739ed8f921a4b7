/*
 * Debug dialog that fills its labels with the selected version from Prefs, fixed version and build
 * strings, the user id, the Firebase token and fixed URL and profile strings. Tapping the profile
 * selector opens the version picker dialog. The dialog is sized in onResume, where its window
 * exists, on every resume.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.window.layout.WindowMetricsCalculator
import com.callavia.android.R
import com.callavia.android.databinding.DialogDebugBinding
import com.callavia.android.db.Prefs
import com.callavia.android.user.UserProfile

class DialogDebugMenu: DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DialogDebugBinding.inflate(inflater, container, false)
        binding.apply {

            tvSelectedProfile.text = Prefs.selectedAppManVersion.toString()
            tvVersionNumber.text = "2025102414"
            tvBuildNumber.text = "214.1"
            // A user with an empty id is shown with the localized anonymous label instead of a
            // blank field.
            tvUuid.text = UserProfile.getUserId().ifEmpty { getString(R.string.anonymous) }
            tvFCMToken.text = Prefs.getFirebaseToken()
            tvUrl.text = "https://localnews.example/"
            tvAppmanProfile.text = "YOUR_APPMAN_PROFILE_ID"

            tvSelectProfile.setOnClickListener {
                // Shown through parentFragmentManager, so the picker is a sibling of this dialog
                // and not its child.
                DialogDebugMenuAppManVersion().show(
                    parentFragmentManager,
                    "appmanVersions",
                )
            }
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val currentMetrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(requireActivity())
        val bounds = currentMetrics.bounds
        val currentWidth = bounds.width()
        val currentHeight = bounds.height()
        // Takes 80% of the window width and 90% of its height; for a 1080x2400 window the dialog
        // is 864x2160. If the dialog or its window is null, the safe calls skip resizing.
        dialog?.window?.setLayout((currentWidth * 0.8).toInt(), (currentHeight * .9).toInt())
    }
}
