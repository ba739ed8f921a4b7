/*
 * Shows a full-screen dialog that pages through a list of page assets, each as an image with its
 * title and byline, and lets the user share the one on screen. The companion's create puts the
 * asset list and starting id on a new instance and shows it. onViewCreated then attaches the
 * adapter, jumps to the matching asset and listens for page changes. selectImage keeps
 * currentPosition, the texts, the counter and the swipe hint in step with the visible page, and
 * the share button reads currentPosition to pick its asset. Touching an image hides the caption
 * and byline, and the info button brings them back.
 */
package com.callavia.android.eedition.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.databinding.DialogImageCollectionBinding
import com.callavia.android.databinding.ItemCollectionGalleryBinding
import com.callavia.android.eedition.model.PageAsset
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class DialogEEditionAssets : DialogFragment(R.layout.dialog_image_collection) {
    private lateinit var binding: DialogImageCollectionBinding
    /**
     * Index of the asset whose texts are on screen and which sharing uses. It stays 0 if startId
     * matches no asset, so the share button then picks the first asset.
     */
    private var currentPosition = 0
    private lateinit var startId: String
    private lateinit var assets: List<PageAsset>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Recreated by the system (rotation, process restore), it has lost its assets: it closes.
        if (!::assets.isInitialized) return dismiss()
        binding = DialogImageCollectionBinding.bind(view)

        binding.vpImages.adapter = GalleryAdapter()
        // Every asset with a matching id moves the pager there, so with duplicate ids the last
        // match wins. selectImage is called directly because the page callback is only registered
        // further down.
        assets.forEachIndexed { index, pageAsset ->
            if (pageAsset.id == startId) {
                binding.vpImages.setCurrentItem(index)
                selectImage(index)
            }
        }

        binding.vpImages.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectImage(position)
            }
        })

        binding.tvCaption.movementMethod = ScrollingMovementMethod()

        binding.ivClose.setOnClickListener { dismiss() }

        binding.tvTextSize.visibility = View.GONE
        binding.ivBookmark.visibility = View.GONE

        // Undoes what the touch listener in GalleryAdapter does to these three views.
        binding.ivInfo.setOnClickListener {
            binding.tvCaption.visibility = View.VISIBLE
            binding.tvByline.visibility = View.VISIBLE
            binding.ivInfo.visibility = View.GONE
        }

        binding.ivShare.setOnClickListener {
            val asset = assets[currentPosition]
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, asset.title)
            // With a bitmap, the JPEG file is shared as a stream. Otherwise, or when getImageUri
            // fails and returns null, only the URL goes as text, even though the type is still
            // image/jpeg.
            val uri = asset.bitmap?.let { getImageUri(it) }
            if (uri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, asset.url ?: "")
            }
            shareIntent.type = "image/jpeg"
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    getString(R.string.share_image)
                )
            )
        }
    }

    /**
     * Called for the start page and on each page change; position must lie within assets, and an
     * empty list leaves every view untouched.
     */
    private fun selectImage(position: Int) {
        if (assets.isEmpty()) return
        currentPosition = position
        val asset = assets[position]
        binding.tvByline.text = asset.byline
        binding.tvCaption.text = asset.title
        binding.tvByline.visibility = View.VISIBLE
        binding.tvCaption.visibility = View.VISIBLE
        binding.ivInfo.visibility = View.GONE
        // Nothing sets the hint back to visible. Once the user pages away it stays hidden, even
        // after returning to the start item; with a single asset it is hidden at once.
        if (assets.size >= 2 && startId == asset.id) {
            // keep the swipe hint visible on the item the dialog was opened with
        } else {
            binding.tvSwipeForNext.visibility = View.GONE
        }
        if (assets.size < 2) {
            // INVISIBLE rather than GONE, so the counter still takes its space in the layout.
            binding.tvCount.visibility = View.INVISIBLE
        } else {
            // Shows a 1-based position; for example, position 2 of 5 assets gives "3/5".
            binding.tvCount.text = String.format(Locale.getDefault(), "%d/%d", position + 1, assets.size)
        }
    }

    inner class GalleryAdapter: RecyclerView.Adapter<GalleryHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryHolder {
            val binding = ItemCollectionGalleryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return GalleryHolder(binding)
        }

        override fun onBindViewHolder(holder: GalleryHolder, position: Int) {
            val asset = assets[position]
            // A bitmap held in memory takes precedence. The URL is loaded through Picasso only
            // when there is no bitmap and the URL is neither null nor empty.
            if (asset.bitmap != null) {
                holder.binding.ivThumb.setImageBitmap(asset.bitmap)
            } else if (!asset.url.isNullOrEmpty()) {
                Picasso.get().load(asset.url).into(holder.binding.ivThumb)
            }
            // Returns false so the touch is not consumed and the pager still receives it for
            // swiping.
            holder.binding.ivThumb.setOnTouchListener { _, _ ->
                binding.tvCaption.visibility = View.GONE
                binding.tvByline.visibility = View.GONE
                binding.ivInfo.visibility = View.VISIBLE
                false
            }
        }

        override fun getItemCount(): Int {
            return assets.size
        }
    }

    class GalleryHolder(
        var binding: ItemCollectionGalleryBinding
    ): RecyclerView.ViewHolder(binding.root)

    override fun onStart() {
        super.onStart()
        /**
         * Done in onStart because the dialog's window exists by then; it stretches the dialog to
         * fill the screen.
         */
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Hide the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialog?.window?.insetsController?.hide(WindowInsets.Type.statusBars());
        } else {
            dialog?.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into an images folder in the cache and returns a
     * content URI for it through FileProvider. Every call overwrites the same file name, so only
     * the latest shared image is kept. Any exception leads to null, and the share button then
     * sends the URL as text instead.
     */
    private fun getImageUri(inImage: Bitmap): Uri? {
        val tempFile: File
        try {
            // Use method to get cache directory path
            val cachePath = File(context?.cacheDir, "images")
            cachePath.mkdirs()
            // Save temp file image to device cache directory
            tempFile = File(cachePath, "capture_image.jpg")
            val out = FileOutputStream(tempFile)
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            // Get temp file path and return Uri.
            return FileProvider.getUriForFile(
                requireContext(),
                "com.example.news.fileprovider",
                tempFile
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    companion object {
        fun create(
            manager: FragmentManager,
            startId: String,
            assets: List<PageAsset>
        ): DialogEEditionAssets {
            val dialog = DialogEEditionAssets()
            // assets and startId are lateinit fields, not arguments. A dialog recreated by the
            // system has neither set, so onViewCreated closes it.
            dialog.assets = assets
            dialog.startId = startId
            // Shows the dialog under the tag "dialog"; onViewCreated runs later, after both fields
            // above are set.
            dialog.show(manager, "dialog")
            return dialog
        }
    }
}
