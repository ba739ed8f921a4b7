/*
 * Robolectric tests of the election blocks of the home config. Each block is inflated into a real
 * column of an app screen and bound by its view holder to the feed entry of its style, then the
 * tests read back the shown texts and follow a profile link into ElectionDetailActivity. The
 * detail screen is also opened for an unknown id.
 */
package com.callavia.android.electiondetail

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.blockColumn
import com.callavia.android.databinding.BlockElectionsBinding
import com.callavia.android.feed.viewholders.ElectionCandidatesViewHolder
import com.callavia.android.feed.viewholders.ElectionProgressViewHolder
import com.callavia.android.feed.viewholders.ElectionTableViewHolder
import com.callavia.android.feed.viewholders.MainFeedViewHolder
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.callavia.android.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home config's election blocks, bound in a screen of the app, and the detail they open. */
@RunWith(RobolectricTestRunner::class)
class ElectionDetailActivityTest {
    private lateinit var host: BaseActivity
    private lateinit var column: LinearLayout

    @Before
    fun loadConfig() {
        startApp()
        column = blockColumn()
        // The host is the column's context; the cast fails if blockColumn ever puts the column in
        // another kind of context.
        host = column.context as BaseActivity
    }

    private fun bind(style: String, holder: (BlockElectionsBinding) -> MainFeedViewHolder): BlockElectionsBinding {
        // Inflated with the column as parent but not attached, then added, so the block gets the
        // column's layout params before binding.
        val binding = BlockElectionsBinding.inflate(host.layoutInflater, column, false)
        column.addView(binding.root)
        // Binds the first config entry with that style; first throws if the config has none.
        holder(binding).bindViewHolder(AppConfig.assetFeed.first { it.style == style })
        return binding
    }

    @Test
    fun aCandidatesProfileLinkOpensItsDetail() {
        val block = bind("candidates-block") { ElectionCandidatesViewHolder(it) }
        // A race lists its candidates, most votes first.
        settleUntil { texts(block.rvCards).containsAll(listOf("Mayor", "Maria Lopez", "James Carter")) }
        // The candidate with more votes must be listed earlier.
        assertTrue(texts(block.rvCards).let { it.indexOf("Maria Lopez") < it.indexOf("James Carter") })
        // The first card is a race; its own nested rvCards lists the candidates, the first being
        // Maria Lopez.
        val race = block.rvCards.getChildAt(0).findViewById<RecyclerView>(R.id.rvCards)
        race.getChildAt(0).findViewById<View>(R.id.tvViewProfile).performClick()

        // The profile link starts ElectionDetailActivity, and that intent is built into the detail
        // screen.
        val intent: Intent = shadowOf(host).nextStartedActivity
        val detail = Robolectric.buildActivity(ElectionDetailActivity::class.java, intent).setup().get()
        settleUntil { detail.findViewById<TextView>(R.id.tvTitle).text == "Maria Lopez" }
        // Only the start of the description is compared.
        assertTrue(detail.findViewById<TextView>(R.id.tvDescription).text.startsWith("Maria Lopez has been mayor since 2022."))
    }

    @Test
    fun anUnknownElectionItemShowsTheServicesMessage() {
        // Built directly with a uuid that has no election item.
        val intent = Intent(host, ElectionDetailActivity::class.java).putExtra("uuid", "no-such-item")
        val detail = Robolectric.buildActivity(ElectionDetailActivity::class.java, intent).setup().get()
        // The nullable cast keeps the condition false instead of throwing while no dialog exists.
        settleUntil { (detail.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage?)?.view != null }
        val dialog = detail.supportFragmentManager.findFragmentByTag("dialog") as DialogSimpleMessage
        // The dialog shows the service's text naming the missing id.
        assertEquals("No election item with id no-such-item", dialog.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun resultsShowEachCandidatesVotesAndShareMostVotesFirst() {
        val progress = bind("progress") { ElectionProgressViewHolder(it) }
        val table = bind("table") { ElectionTableViewHolder(it) }
        // Mayor: 18,230 of 37,761 votes is 48.28 %; the incumbent is starred in the table.
        settleUntil { texts(progress.rvCards).contains("18,230 votes (48.28%)") && texts(table.rvCards).contains("48.28%") }
        // The three mayoral counts add to 37,761; 15,411/37,761 is 40.81 % and 4,120/37,761 is
        // 10.91 %, rounded to two places.
        assertTrue(texts(progress.rvCards).containsAll(listOf("15,411 votes (40.81%)", "4,120 votes (10.91%)")))
        val shown = texts(table.rvCards)
        assertTrue(shown.containsAll(listOf("Maria Lopez*", "18,230", "Alicia Grant", "53.35%", "Tom Becker*", "46.65%")))
        // Alicia Grant at 53.35 % comes before the starred Tom Becker at 46.65 %, so the table
        // orders by share, not by who is starred.
        assertTrue(shown.indexOf("Alicia Grant") < shown.indexOf("Tom Becker*"))
    }
}
