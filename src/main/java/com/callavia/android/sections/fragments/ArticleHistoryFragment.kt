/*
 * Shows the stored article history in a vertical list, with an empty-state label and a clear
 * action that asks for confirmation first. Each refresh reads the whole history from DbUtil and
 * installs a new adapter, and the empty label and the clear button are always shown opposite each
 * other.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentArticleHistoryBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.sections.adapter.ArticleHistoryAdapter
import com.callavia.android.utilities.AnalyticsCollector
import androidx.fragment.app.Fragment

class ArticleHistoryFragment : Fragment(R.layout.fragment_article_history) {

    /**
     * Set in onViewCreated; updateData reads it, so it must not run before the view is bound.
     */
    private lateinit var binding: FragmentArticleHistoryBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentArticleHistoryBinding.bind(view)

        binding.rvHistory.layoutManager = LinearLayoutManager(requireContext())

        binding.clMain.setBackgroundColor(CustomizationConfig.feedBackgroundColor)

        binding.tvClear.setOnClickListener {
            DialogSimpleMessage.Builder()
                .setMessage(getString(R.string.confirm_clear_history))
                .setYesMessage(getString(R.string.yes))
                .setNoMessage(getString(R.string.no))
                .setYesListener {
                    DbUtil.clearArticleHistory()
                    // Reload after clearing, because the old adapter still holds the rows it was
                    // built with.
                    updateData()
                }
                .show(childFragmentManager)
        }

        updateData()

        AnalyticsCollector.sendScreenEvent("History")
    }

    private fun updateData() {
        val data = DbUtil.getArticleHistory()
        // An empty history shows the label and hides clear; a non-empty one does the reverse, so
        // clear is never offered when there is nothing to remove.
        binding.tvEmptyList.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        binding.tvClear.visibility = if (data.isEmpty()) View.GONE else View.VISIBLE
        binding.rvHistory.adapter = ArticleHistoryAdapter(data)
    }
}
