/*
 * Bottom sheet that lists "recommended" followed by each saved For You section from Prefs, with a
 * checkmark on the row equal to the caller's selection. Tapping a row passes its topic to the
 * listener and closes the sheet. Only create supplies the selection and the listener, so it is the
 * way to show this sheet. The adapter reads Prefs on every count and every bind rather than
 * keeping a copy.
 */
package com.callavia.android.search.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.DialogForYouTopicsBinding
import com.callavia.android.databinding.ItemForYouDialogBinding
import com.callavia.android.db.Prefs

class DialogForYouTopics : BottomSheetDialogFragment() {

    /**
     * Both are set only through create; a system-recreated instance has neither, and closes in
     * onCreateView before any row is bound.
     */
    private lateinit var selection: String
    private lateinit var listener: (topic: String) -> Unit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Recreated by the system (rotation, process restore), it has lost its selection and
        // listener: it closes.
        if (!::listener.isInitialized) dismiss()
        val binding = DialogForYouTopicsBinding.inflate(inflater, container, false)

        // Null when the fragment is not shown as a dialog. Otherwise the title is removed and the
        // window background made transparent, so only the inflated layout's background is visible.
        val dialog = dialog
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        binding.rvTopics.run {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = TopicAdapter()
        }

        return binding.root
    }

    private inner class TopicAdapter : RecyclerView.Adapter<TopicHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicHolder {
            val binding = ItemForYouDialogBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return TopicHolder(binding)
        }

        /**
         * Positions are shifted by one for the leading row: with sections [a, b], position 2 reads
         * index 1, "b". INVISIBLE keeps the checkmark's space, so every row stays aligned. On
         * click, the listener runs before dismiss.
         */
        override fun onBindViewHolder(holder: TopicHolder, position: Int) {
            // The first row is always "recommended", followed by the saved sections
            val topic = if (position == 0) "recommended" else Prefs.forYouSections[position - 1]
            holder.binding.tvTitle.text = ProfileConfig.getTopicLabel(requireContext(), topic)
            holder.binding.ivCheckmark.visibility = if (topic == selection) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                listener(topic)
                dismiss()
            }
        }

        /**
         * One extra for "recommended", so with no saved sections the list still has one row.
         */
        override fun getItemCount(): Int {
            return Prefs.forYouSections.size + 1
        }
    }

    private class TopicHolder(val binding: ItemForYouDialogBinding) : RecyclerView.ViewHolder(
        binding.root
    )

    companion object {
        /**
         * Both fields are set before show, because onCreateView checks the listener. The sheet is
         * shown under the tag "dialog".
         */
        fun create(selection: String, manager: FragmentManager, listener: (topic: String) -> Unit) {
            val dialog = DialogForYouTopics()
            dialog.selection = selection
            dialog.listener = listener

            dialog.show(manager, "dialog")
        }
    }
}
