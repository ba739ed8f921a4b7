/*
 * Robolectric tests of the e-edition: the publication and edition lists in the main screen's
 * "eedition" fragment, the page viewer with its regions and cut-out dialog, the PDF that is polled
 * for, shared and printed, and the paywall. Before each test the reader is logged out, the app
 * started and the e-edition rule loaded, so a test is anonymous unless it calls subscribe.
 * editionScreen and viewer reach the two screens, and row scrolls a list to a row before reading
 * it. RecordingPrintManager replaces the print service call and keeps the adapter it receives in a
 * static field that the print test reads.
 */
package com.callavia.android.eedition

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.Volley
import com.callavia.android.R
import com.callavia.android.base.BaseActivity
import com.callavia.android.eedition.model.PageAsset
import com.callavia.android.eedition.model.PageModel
import com.callavia.android.eedition.ui.DialogEEditionAssets
import com.callavia.android.eedition.ui.EEditionFragment
import com.callavia.android.eedition.ui.EEditionPagesActivity
import com.callavia.android.eedition.ui.PageDetailFragment
import com.callavia.android.eedition.viewmodel.EEditionViewModel
import com.callavia.android.logIn
import com.callavia.android.settleUntil
import com.callavia.android.startApp
import com.callavia.android.user.UserProfile
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.utilities.verifyEdition
import com.callavia.bloxsdk.AccessControl
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** Keeps the document the app hands to the print manager (the print service is not there under Robolectric). */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * As a Robolectric shadow under this class's config, this replaces PrintManager.print: nothing
     * is printed, the adapter is kept and no job is returned.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        printed = adapter
        return null
    }

    companion object {
        /**
         * Static, so it outlives a test; the print test clears it before clicking so an old
         * adapter cannot satisfy its wait.
         */
        var printed: PrintDocumentAdapter? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class])
class EEditionTest {
    /**
     * The edition the list shows first and the viewer opens; it also names the PDF in the expected
     * url.
     */
    private val today = "dc-2026-12-12"

    @Before
    fun loadConfig() {
        // Logging out first makes a test anonymous unless it calls subscribe, which the paywall
        // test relies on.
        UserProfile.logout(UserProfile.LogoutReason.BUTTON_PROFILE)
        startApp()
        // A non-empty ruleJson for the edition date shows the e-edition access rule has been
        // fetched before any screen asks for it.
        settleUntil { verifyEdition("2026-12-12", PageModel(), true).ruleJson.isNotEmpty() }
    }

    /** fan@news.example signs in; she holds the digital service, which the e-edition rule exempts. */
    private fun subscribe() {
        logIn("fan@news.example", "fan-pass", "u-1002", "Eagles Fan")
        // The audience for u-1002 is looked up so AccessControl learns of the subscription;
        // hasSubscription must then turn true.
        AccessControl.getAudienceForUser("u-1002", false, null)
        settleUntil { AccessControl.hasSubscription() }
    }

    /** The e-edition screen as the app shows it: the main screen's "eedition" fragment. */
    private fun editionScreen(): Pair<Activity, EEditionFragment> {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opened through MainViewModel, the way the app switches screens, instead of adding the
        // fragment here.
        ViewModelProvider(host)[MainViewModel::class.java].openFragment("eedition")
        settleUntil { host.supportFragmentManager.findFragmentByTag("eedition") is EEditionFragment }
        val fragment = host.supportFragmentManager.findFragmentByTag("eedition") as EEditionFragment
        // Waits for the view and for at least one edition row, so callers can click rows at once.
        settleUntil { fragment.view != null && (fragment.binding.rvEditions.adapter?.itemCount ?: 0) > 0 }
        return host to fragment
    }

    private fun viewer(edition: String, date: String): EEditionPagesActivity {
        // Starts the viewer directly with the two extras the edition list passes, skipping the
        // list.
        val intent = Intent(RuntimeEnvironment.getApplication(), EEditionPagesActivity::class.java)
            .putExtra("edition_id", edition).putExtra("edition_date", date)
        return Robolectric.buildActivity(EEditionPagesActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun RecyclerView.row(position: Int): View {
        // Scrolled to, as a reader does: a small screen lays out only the rows it shows.
        settleUntil { scrollToPosition(position); findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun publicationsAndTheirEditionsList() {
        val (_, fragment) = editionScreen()
        val publications = fragment.binding.rvPublications
        assertEquals(View.VISIBLE, publications.visibility)
        assertEquals(2, publications.adapter!!.itemCount)
        val editions = fragment.binding.rvEditions
        // The Daily Courier first, newest edition first and full width.
        assertEquals(3, editions.adapter!!.itemCount)
        // Dates read "MMM dd, yyyy"; rows 0 and 2 are the newest and oldest of the three.
        assertEquals("Dec 12, 2026", editions.row(0).findViewById<TextView>(R.id.tvDate).text.toString())
        assertEquals("Dec 10, 2026", editions.row(2).findViewById<TextView>(R.id.tvDate).text.toString())

        // Choosing the second publication reloads the edition list with its single edition.
        publications.row(1).performClick()
        settleUntil { editions.adapter!!.itemCount == 1 }
        assertEquals("Dec 06, 2026", editions.row(0).findViewById<TextView>(R.id.tvDate).text.toString())
    }

    @Test
    fun anEditionOpensInThePageViewerAndPagesMove() {
        subscribe()
        val (host, fragment) = editionScreen()
        // Tapping a thumbnail starts the viewer for that edition; the started intent is read from
        // the shadow and built here.
        fragment.binding.rvEditions.row(0).findViewById<View>(R.id.ivThumb).performClick()
        val intent = org.robolectric.Shadows.shadowOf(host).nextStartedActivity
        assertEquals(today, intent.getStringExtra("edition_id"))
        val activity = Robolectric.buildActivity(EEditionPagesActivity::class.java, intent).setup().get()
        settleUntil { activity.text(R.id.tvPage) == "Page 1/3" }
        // The subscriber sees no paywall overlay.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clRestricted).visibility)
        // Forward and back each move one page and update the "Page n/total" counter.
        activity.findViewById<View>(R.id.ivForward).performClick()
        settleUntil { activity.text(R.id.tvPage) == "Page 2/3" }
        activity.findViewById<View>(R.id.ivBackward).performClick()
        settleUntil { activity.text(R.id.tvPage) == "Page 1/3" }
    }

    @Test
    fun aPageShowsItsRegionsAndOpensACutOut() {
        subscribe()
        val activity = viewer(today, "2026-12-12")
        // Finds the page fragment for dc-1212-a1, or null while the pager has not created it, so
        // the wait below can start early.
        fun page() = activity.supportFragmentManager.fragments.filterIsInstance<PageDetailFragment>()
            .firstOrNull { it.pageDetail?.uuid == "dc-1212-a1" }
        // The page image and one overlay per region: two stories, a cut-out and an image.
        settleUntil { (page()?.binding?.imageViewLayout?.childCount ?: 0) == 5 }
        val layout = page()!!.binding.imageViewLayout
        // Index 0 is the page image, so overlays start at 1; the park region is picked by its tag,
        // and a child that is not a RelativeLayout makes the cast throw.
        val park = (1 until layout.childCount).map { layout.getChildAt(it) as RelativeLayout }.first { it.tag == "dc-1212-a1-park" }
        // The region's box is laid out 300 px wide.
        assertEquals(300, park.layoutParams.width)
        // The first tap marks the region, the second opens it.
        park.performClick()
        park.performClick()
        // The second tap opens the assets dialog under "dialog", which must show the cut-out's
        // caption and byline.
        settleUntil { activity.supportFragmentManager.findFragmentByTag("dialog") is DialogEEditionAssets }
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogEEditionAssets
        settleUntil { dialog.view != null }
        val view = dialog.requireView()
        assertEquals("The new park, as drawn by the city", view.findViewById<TextView>(R.id.tvCaption).text.toString())
        assertEquals("City of Springfield", view.findViewById<TextView>(R.id.tvByline).text.toString())
    }

    @Test
    fun thePdfIsPolledUntilCompleteAndShared() {
        val (host, fragment) = editionScreen()
        fragment.binding.rvEditions.row(0).findViewById<View>(R.id.ivDownload).performClick()
        // The download ends in a bottom sheet that shows the PDF url.
        settleUntil(30) { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val url = sheet.findViewById<TextView>(R.id.tvUrl)!!.text.toString()
        assertEquals("https://newsportal.example/tncms/eedition/pdf/$today.pdf", url)
        // The url is fetched, and its first five bytes must be the PDF signature.
        assertTrue(String(URL(url).openStream().use { it.readNBytes(5) }) == "%PDF-")
        sheet.findViewById<View>(R.id.tvCopy)!!.performClick()
        val clipboard = host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy must put exactly that url on the clipboard.
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun printHandsTheEditionsPdfToThePrintManager() {
        RecordingPrintManager.printed = null
        val (_, fragment) = editionScreen()
        fragment.binding.rvEditions.row(0).findViewById<View>(R.id.ivPrint).performClick()
        // Print ends by handing an adapter to the recording shadow.
        settleUntil(30) { RecordingPrintManager.printed != null }
        val adapter = RecordingPrintManager.printed!!
        var info: PrintDocumentInfo? = null
        // onLayout gets no old attributes, cancellation signal or extras; only the layout
        // callback's result is kept.
        adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, null)
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info!!.contentType)
        val out = File.createTempFile("edition", ".pdf")
        var written: Array<out PageRange>? = null
        // Writing all pages into a temporary file must reproduce the edition's PDF byte for byte,
        // as fetched again from the same url.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE), null,
            object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { written = pages }
            })
        settleUntil { written != null }
        val served = URL("https://newsportal.example/tncms/eedition/pdf/$today.pdf").readBytes()
        assertTrue(served.contentEquals(out.readBytes()))

        // A write with no destination fails, so the print job ends instead of waiting for it.
        var failed = false
        // onWriteFailed must be called; a write that ended any other way leaves failed false and
        // the wait fails.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), null, null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFailed(error: CharSequence?) { failed = true }
        })
        settleUntil { failed }
    }

    @Test
    fun theEditionPaywallClosesThePagesToAnAnonymousReader() {
        // No subscribe call: the reader stays anonymous from the setup step.
        val activity = viewer(today, "2026-12-12")
        settleUntil { activity.findViewById<View>(R.id.clRestricted).visibility == View.VISIBLE }
        assertEquals("The e-edition", activity.text(R.id.tvRestrictedTitle))
        // With the overlay up, forward is disabled, so no further page can be reached.
        assertFalse(activity.findViewById<View>(R.id.ivForward).isEnabled)
    }

    @Test
    fun pdfPollingGivesUpAfterFiveTriesWithAnErrorAndOnlyThen() {
        var tries = 0
        var slowTries = 0
        val real = EEditionRepositoryImpl(Volley.newRequestQueue(RuntimeEnvironment.getApplication()))
        // Interface delegation sends every repository call to the real one; only getPdfFile is
        // wrapped, here to count calls.
        val counting = object : EEditionRepository by real {
            override suspend fun getPdfFile(id: String) = real.getPdfFile(id).also { tries++ }
        }
        // A merge that takes longer than four polls: still pending at each of them, done at the fifth.
        val slow = object : EEditionRepository by real {
            // Calls one to four get a pending Pair in place of the real result; the fifth returns
            // the real one.
            override suspend fun getPdfFile(id: String) = real.getPdfFile(id).let { if (++slowTries < 5) Pair("pending", "") else it }
        }
        val viewModel = EEditionViewModel(counting)
        val slowModel = EEditionViewModel(slow)
        // The edition of December 10 has no pages yet, so its merge never completes.
        viewModel.loadPdfData("dc-2026-12-10", false)
        slowModel.loadPdfData(today, false)
        // All three must hold: the failing model has an error and stopped loading, and the slow
        // one has a result.
        settleUntil(30) { viewModel.errorMessage.value != null && viewModel.isLoading.value == false && slowModel.pdfData.value != null }
        assertEquals("Error creating PDF", viewModel.errorMessage.value)
        // Exactly five polls before giving up; together with the slow model succeeding on its
        // fifth, this pins the limit at five, not four or six.
        assertEquals(5, tries)
        assertNull(viewModel.pdfData.value)
        // The slow model's result is the real url paired with false.
        assertEquals(Pair("https://newsportal.example/tncms/eedition/pdf/$today.pdf", false), slowModel.pdfData.value)
        assertNull(slowModel.errorMessage.value)
    }

    @Test
    fun aCutOutOpenWhenTheScreenIsRecreatedCloses() {
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup()
        // Created directly with one cut-out asset, with no page behind it.
        DialogEEditionAssets.create(host.get().supportFragmentManager, "dc-1212-a1-park",
            listOf(PageAsset("dc-1212-a1-park", "cutout", null, "The new park, as drawn by the city", "City of Springfield")))
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        // Its assets lived in the old dialog only.
        host.recreate()
        // Passing requires the restored dialog to remove itself instead of staying empty.
        settleUntil { host.get().supportFragmentManager.findFragmentByTag("dialog") == null }
    }
}
