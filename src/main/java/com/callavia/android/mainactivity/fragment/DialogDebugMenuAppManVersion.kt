/*
 * Dialog that loads the versions of a fixed profile id from MainRepository and lists them, marking
 * the one equal to ProfileConfig.getActiveProfileVersion as active. onViewCreated binds the view,
 * sets the layout manager and starts the load, and the adapter is attached only when the load
 * succeeds. Tapping a row opens a confirmation dialog. Confirming writes the version to
 * Prefs.selectedAppManVersion, then restarts AppSetupActivity in a cleared task and finishes the
 * current activity.
 */
package com.callavia.android.mainactivity.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callavia.android.R
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.DialogDebugAppManVersionBinding
import com.callavia.android.databinding.ItemVersionDialogBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.MainRepository
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.DialogFragment
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint(DialogFragment::class)
class DialogDebugMenuAppManVersion : Hilt_DialogDebugMenuAppManVersion(R.layout.dialog_debug_app_man_version) {

    /**
     * Set by Hilt injection; it is read only inside the coroutine started from onViewCreated.
     */
    @Inject
    lateinit var repository: MainRepository

    private lateinit var binding: DialogDebugAppManVersionBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = DialogDebugAppManVersionBinding.bind(view)
        binding.rvVersion.layoutManager = LinearLayoutManager(requireContext())
        getAppManVersions()
    }

    private fun getAppManVersions() {
        lifecycleScope.launch {
            try {
                val versions = repository.getAppManProfiles("YOUR_APPMAN_PROFILE_ID")
                // Until this runs the RecyclerView has no adapter and shows no rows.
                binding.rvVersion.adapter = VersionAdapter(versions)
            } catch (e: Exception) {
                // On any failure the error is printed and reported to Crashlytics, and the list
                // stays empty with no message shown.
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun showConfirmationDialog(version: Int) {
        val message = DialogSimpleMessage.Builder()
            .setTitle(getString(R.string.warning))
            .setMessage(getString(R.string.the_app_will_now_crash))
            .setYesMessage(getString(R.string.ok))
            .setNoMessage(getString(R.string.cancel))
            .setYesListener {
                dialog?.dismiss()
                Prefs.selectedAppManVersion = version

                // Restart app setup in a fresh task with the chosen version
                val intent = Intent(activity, AppSetupActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes every activity in the existing task, so setup
                // starts as the only activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                activity?.finish()
            }.setNoListener {
                dialog?.dismiss()
            }
        // Shown through childFragmentManager, so the confirmation belongs to this picker dialog.
        message.show(childFragmentManager)
    }


    private class VersionHolder(var binding: ItemVersionDialogBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Declared inner so row taps can call the outer fragment's showConfirmationDialog. In each
     * Pair, the first value is the version number and the second is its summary text.
     */
    private inner class VersionAdapter(val items : List<Pair<Int, String>>) :
        RecyclerView.Adapter<VersionHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VersionHolder {
            return VersionHolder(
                ItemVersionDialogBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: VersionHolder, position: Int) {
            val item = items[position]
            // Example: with active version 3 and items (2, a) and (3, b), the second row reads
            // "version 3(active)" and the first reads "version 2".
            if (item.first == ProfileConfig.getActiveProfileVersion()) {
                holder.binding.tvVersionName.text = "version ${item.first}(active)"
            } else {
                holder.binding.tvVersionName.text = "version ${item.first}"
            }

            holder.binding.tvVersionSummary.text = item.second
            // The listener is replaced on each bind, so a recycled row confirms the version it now
            // shows.
            holder.itemView.setOnClickListener {
                showConfirmationDialog(item.first)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

}
