/*
 * Shows the images of articles full screen in a swipeable pager, with a caption, byline, page
 * count and share, bookmark and text-size controls for the image in view. A companion factory
 * fills the dialog's fields before showing it, and onViewCreated passes the articles to
 * GalleryAdapter, which inserts banner ad pages between them. Each page change goes through
 * selectImage, which maps the pager position back to an article with getItemIndexExcludingAds and
 * updates the overlay. In collection mode, reaching the end of the loaded items asks the view
 * model for more, and its children list then replaces items and resubmits the adapter.
 */
package com.callavia.android.articledetail.elements

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannedString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdListener
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.viewholders.BannerFullScreenViewHolder
import com.callavia.android.databinding.DialogImageCollectionBinding
import com.callavia.android.databinding.ItemBannerFullscreenAdBinding
import com.callavia.android.databinding.ItemCollectionGalleryBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.share
import java.util.Locale

class ImageCollectionDialog : DialogFragment(R.layout.dialog_image_collection) {
    lateinit var binding: DialogImageCollectionBinding

    /**
     * Articles without banner entries, indexed by the item index that getItemIndexExcludingAds
     * returns. A factory fills it before show, and the children observer replaces it whole.
     */
    private val items = mutableListOf<Article>()

    /**
     * Pager position to open at, counting banner pages; selectImage also compares it to decide
     * when to hide the swipe hint.
     */
    private var startPosition: Int = 0
    /**
     * Index into items of the article in view, or -1 while a banner page is shown; share and
     * bookmark read it, and selectImage hides them on banner pages.
     */
    private var currentPosition: Int = 0
    /**
     * Size of the whole collection, which can exceed items while more are still to load; below 2
     * the counter and swipe hint are not shown.
     */
    private var total: Int = 0
    /**
     * False for a single image, which hides share, bookmark, text size and the counter, and stops
     * more items from loading.
     */
    private var isImageCollection: Boolean = false

    /**
     * Only showFromCollection sets this; while it is null, no more items load and no children are
     * observed.
     */
    private var viewModel: ArticleDetailViewModel? = null

    /**
     * A factory has already set items when this runs, so the first page is drawn at once with
     * selectImage instead of waiting for a page callback.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = DialogImageCollectionBinding.bind(view)
        val adapter = GalleryAdapter()
        adapter.addItems(items)
        binding.vpImages.adapter = adapter
        binding.vpImages.currentItem = startPosition

        if (items.size > 0) {
            selectImage(startPosition)
        }

        binding.vpImages.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectImage(position)
                // Loads more once the article in view is one of the last two loaded and the
                // collection has more. With 10 of 20 loaded, index 8 or 9 triggers it. The spinner
                // stays until the children observer runs.
                if (isImageCollection && total > items.size && currentPosition > items.size - 3) {
                    viewModel?.loadCollectionData()
                    binding.progressBar.visibility = View.VISIBLE
                }
            }
        })

        binding.tvCaption.movementMethod = ScrollingMovementMethod()
        binding.tvCaption.movementMethod = LinkMovementMethod()
        binding.ivClose.setOnClickListener { dismiss() }
        // Each tap raises the stored font setting, then reapplies the caption and byline sizes
        // from base sizes of 16 and 12, in the unit Prefs gives.
        binding.tvTextSize.setOnClickListener {
            Prefs.increaseFontSetting()
            binding.tvCaption.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(16))
            binding.tvByline.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue(12))
        }
        // Brings back the caption and byline that a touch on the image hid, and hides this button
        // again.
        binding.ivInfo.setOnClickListener {
            binding.tvCaption.visibility = View.VISIBLE
            binding.tvByline.visibility = View.VISIBLE
            binding.ivInfo.visibility = View.GONE
        }
        // currentPosition is -1 on banner pages, but selectImage hides share and bookmark there.
        binding.ivShare.setOnClickListener { share(items[currentPosition], requireContext()) }
        binding.ivBookmark.setOnClickListener {
            val item = items[currentPosition]
            // The icon is chosen by reading the stored state after the toggle, not by flipping the
            // old icon.
            DbUtil.toggleBookmark(item)
            val res =
                if (DbUtil.isBookmarked(item.id)) R.drawable.bookmark_fill else R.drawable.bookmark
            binding.ivBookmark.setImageResource(res)
        }

        //Observe children (more from collection) data while this dialog's view lives
        viewModel?.children?.observe(viewLifecycleOwner) {
            // The observed list replaces items rather than adding to them, and addItems rebuilds
            // the banner layout from the whole list.
            items.clear()
            items.addAll(it)
            adapter.addItems(it)
            binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * Maps a pager position, which counts inserted banner ads, to an index in items. Returns -1
     * for an ad slot, and returns the position unchanged when ads are off or the interval is 0 or
     * less, as GalleryAdapter then inserts no banners.
     */
    private fun getItemIndexExcludingAds(position: Int): Int {
        val collectionAdInterval = MonetizationConfig.collectionAdInterval
        if (!UserProfile.isAdsFreeExperience && collectionAdInterval > 0) {
            if (position > 0 && (position + 1) % (collectionAdInterval + 1) == 0) return -1
            val itemIndex =
                position - (position + 1) / (collectionAdInterval + 1)
            return itemIndex
        }
        return position
    }

    /**
     * Updates the overlay for the page at a pager position; called once from onViewCreated and
     * again on every page change.
     */
    private fun selectImage(position: Int) {
        if (items.isEmpty()) return

        val itemIndex = getItemIndexExcludingAds(position)
        currentPosition = itemIndex

        // On a banner page the spinner stays until the ad loads, when the adapter's AdListener
        // hides it, and the article controls are hidden.
        if (itemIndex == -1) {
            binding.progressBar.visibility = View.VISIBLE
            binding.tvCaption.visibility = View.GONE
            binding.ivShare.visibility = View.GONE
            binding.ivBookmark.visibility = View.GONE
            binding.tvTextSize.visibility = View.GONE
            binding.tvCount.visibility = View.GONE
            return
        }

        val currentItem = items[itemIndex]

        binding.tvByline.text = currentItem.byline
        // With hideHeadlines only the HTML content shows. Otherwise the title, a blank line and
        // the content are joined, and TextUtils.concat keeps the content's spans such as links.
        binding.tvCaption.text = if (currentItem.hideHeadlines) {
            currentItem.contentAsHtml
        } else {
            SpannedString.valueOf(
                TextUtils.concat(
                    currentItem.title,
                    "\n\n",
                    currentItem.contentAsHtml
                )
            )
        }

        binding.tvByline.visibility = View.VISIBLE
        binding.ivInfo.visibility = View.GONE
        binding.tvCaption.visibility = if (!currentItem.hideDetails) View.VISIBLE else View.GONE
        binding.ivBookmark.setImageResource(if (DbUtil.isBookmarked(currentItem.id)) R.drawable.bookmark_fill else R.drawable.bookmark)
        // Once the user leaves the start page, or there is only one image, the swipe hint is
        // hidden; nothing in this class shows it again.
        if (total < 2 || startPosition != currentPosition) binding.tvSwipeForNext.visibility =
            View.GONE

        // The counter is 1-based over the whole collection, so item index 4 of 20 reads 5/20.
        if (total < 2) binding.tvCount.visibility = View.INVISIBLE
        else binding.tvCount.text = String.format(
            Locale.getDefault(), "%d/%d", currentPosition + 1, total
        )

        // Single-image dialogs and banner articles hide the article controls; in collection mode
        // every other article shows them.
        if (!isImageCollection || currentItem.isBannerAd) {
            binding.ivShare.visibility = View.GONE
            binding.ivBookmark.visibility = View.GONE
            binding.tvTextSize.visibility = View.GONE
            binding.tvCount.visibility = View.GONE
        } else {
            binding.ivShare.visibility = View.VISIBLE
            binding.ivBookmark.visibility = View.VISIBLE
            binding.tvTextSize.visibility = View.VISIBLE
            binding.tvCount.visibility = View.VISIBLE
        }
    }

    /**
     * Window settings go here because the dialog's window exists by this point; the dialog fills
     * the screen on a black background.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.BLACK))

            // Hide the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insetsController?.hide(WindowInsets.Type.statusBars())
            } else {
                // Before API 30 the fullscreen window flag hides the status bar instead of the
                // insets controller.
                @Suppress("DEPRECATION")
                setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }
    }

    /**
     * Supplies the pager with articles and banner pages. An AsyncListDiffer keeps its list, so
     * each addItems call only updates pages that changed.
     */
    inner class GalleryAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val differ = AsyncListDiffer<Article>(this, object : DiffUtil.ItemCallback<Article>() {
            // Pages match by article id and count as unchanged only when the articles are equal.
            override fun areItemsTheSame(oldItem: Article, newItem: Article): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Article, newItem: Article): Boolean {
                return oldItem == newItem
            }
        })

        /** Submits the given articles, inserting a banner ad item after every ad interval. */
        fun addItems(list: List<Article>): List<Article> {
            // Inserts one banner after every adInterval articles, none before the first. With an
            // interval of 3 and 7 articles the order is a a a B a a a B a. This layout must match
            // getItemIndexExcludingAds, or captions will show for the wrong image.
            val newItems = ArrayList<Article>()
            // Read on each call from the same config and profile flag as getItemIndexExcludingAds,
            // so both see the same interval and ad-free state.
            val adInterval = MonetizationConfig.collectionAdInterval
            if (!UserProfile.isAdsFreeExperience && adInterval > 0) {
                for (i in list.indices) {
                    newItems.add(list[i])
                    if ((i + 1) % adInterval == 0) {
                        val adItem = Article()
                        adItem.type = "banner"
                        adItem.id = "banner"
                        newItems.add(adItem)
                    }
                }
            } else {
                newItems.addAll(list)
            }
            // The diff runs off the main thread, so the pager's item count changes only after the
            // result is applied.
            differ.submitList(newItems)
            return newItems
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = ItemCollectionGalleryBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            // View type 0 builds a banner holder whose AdListener hides the dialog's spinner once
            // its ad loads, the same spinner that selectImage shows on banner pages.
            return if (viewType == 0) BannerFullScreenViewHolder(
                ItemBannerFullscreenAdBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ), object : AdListener() {
                    override fun onAdLoaded() {
                        this@ImageCollectionDialog.binding.progressBar.visibility = View.GONE
                    }
                }
            ) else GalleryHolder(binding)
        }

        override fun getItemViewType(position: Int): Int {
            // Entries flagged isBannerAd get type 0 and all others get type 1; onCreateViewHolder
            // and onBindViewHolder both rely on these numbers.
            return if (!differ.currentList[position].isBannerAd) 1 else 0
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
        ) {
            if (holder.itemViewType == 1) {
                val item = differ.currentList[position]
                val viewHolder = holder as GalleryHolder
                // The full resource URL is preferred, the preview image is used only when there is
                // no resource URL, and with neither nothing is loaded.
                if (item.resourceUrl.isEmpty() && item.previewImage.isNotEmpty()) Picasso.get()
                    .load(item.previewImage)
                    .into(viewHolder.binding.ivThumb) else if (item.resourceUrl.isNotEmpty()) {
                    Picasso.get().load(item.resourceUrl)
                        .into(viewHolder.binding.ivThumb)
                }

                // Touching the image hides the caption and byline and shows the info button that
                // brings them back. Returning false leaves the touch unconsumed for other
                // handlers.
                viewHolder.binding.ivThumb.setOnTouchListener { _: View?, _: MotionEvent? ->
                    binding.tvCaption.visibility = View.GONE
                    binding.tvByline.visibility = View.GONE
                    binding.ivInfo.visibility = View.VISIBLE
                    false
                }
            } else if (holder.itemViewType == 0) {
                (holder as BannerFullScreenViewHolder).bindViewHolder(MonetizationConfig.getCollectionAdUnit())
            }
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }
    }

    /**
     * Holds the binding of one image page.
     */
    class GalleryHolder(var binding: ItemCollectionGalleryBinding) :
        RecyclerView.ViewHolder(binding.root)

    companion object {
        /** Shows a dialog with one single image on the screen.  */
        fun showSingleImage(manager: FragmentManager, item: Article): ImageCollectionDialog {
            // Fields are set before show so that onViewCreated finds them. One item with total 1
            // hides the counter and swipe hint, and with no view model nothing more loads.
            val dialog = ImageCollectionDialog()
            dialog.items.add(item)
            dialog.startPosition = 0
            dialog.total = 1
            dialog.isImageCollection = false
            dialog.show(manager, "dialog")
            return dialog
        }

        /** Shows a dialog with images from a collection of articles.  */
        fun showFromCollection(
            manager: FragmentManager, items: List<Article>, position: Int,
            viewModel: ArticleDetailViewModel,
        ): ImageCollectionDialog {
            // position is a pager position that counts banner pages, and total is the full
            // collection size from the view model, or 0 when it has none.
            val dialog = ImageCollectionDialog()
            dialog.items.addAll(items)
            dialog.startPosition = position
            dialog.total = viewModel.moreArticle?.children?.size ?: 0
            dialog.isImageCollection = true
            dialog.viewModel = viewModel
            dialog.show(manager, "dialog")
            return dialog
        }
    }
}
