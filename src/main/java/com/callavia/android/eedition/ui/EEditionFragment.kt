/*
 * Shows a newspaper's publications and their editions in two lists, and lets the user print, copy,
 * save or share an edition's PDF link. The view model drives the screen through observed values: a
 * publications list triggers loading editions, the editions list fills a grid, and pdfData opens
 * either the print flow or a share sheet. Printing streams the PDF from its URL straight into the
 * print framework. Saving uses the system DownloadManager, and on Android versions before 13 it
 * first asks for storage permission.
 */
package com.callavia.android.eedition.ui

import android.Manifest
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.DialogSharePdfBinding
import com.callavia.android.databinding.FragmentEEditionBinding
import com.callavia.android.eedition.adapter.EEditionAdapter
import com.callavia.android.eedition.adapter.PublicationAdapter
import com.callavia.android.eedition.viewmodel.EEditionViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.isDeviceTablet

import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class EEditionFragment : Hilt_EEditionFragment(R.layout.fragment_e_edition) {
    private val viewModel: EEditionViewModel by viewModels()
    /**
     * Assigned in onViewCreated, so it must not be read before the view exists.
     */
    lateinit var binding: FragmentEEditionBinding


    /**
     * When permission is granted, the download is retried with the URL currently held in pdfData,
     * not the URL that first triggered the request.
     */
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            downloadFile(viewModel.pdfData.value?.first ?:"")
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentEEditionBinding.bind(view)
        binding.clMain.setBackgroundColor(CustomizationConfig.feedBackgroundColor)
        binding.rvPublications.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // A phone with 2 columns puts edition 0 on its own full row, then editions 1 and 2 side by
        // side; a tablet fits 3 per row.
        val spanCount = if (requireActivity().isDeviceTablet()) 3 else 2
        val layoutManager = GridLayoutManager(context, spanCount)
        // The first edition takes the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0)  spanCount else 1
            }
        }
        binding.rvEditions.layoutManager = layoutManager

        binding.swRefresh.setOnRefreshListener { viewModel.loadPublications() }

        viewModel.isLoading.observe(viewLifecycleOwner){
            binding.swRefresh.isRefreshing = it
        }
        // consumeError is called right after each non-null message is shown, so a dialog is raised
        // once per message the view model reports.
        viewModel.errorMessage.observe(viewLifecycleOwner){
            if (it != null)   {
                DialogSimpleMessage.create(it, childFragmentManager)
                viewModel.consumeError()
            }
        }
        // The publication strip appears only when there are at least two publications. Editions
        // load for the publication the user picked if there is one, otherwise for the first; an
        // empty list hides the strip and loads nothing.
        viewModel.publications.observe(viewLifecycleOwner){
            binding.rvPublications.visibility = if ( it.size > 1)  View.VISIBLE else View.GONE
            if ( it.size > 1 ) binding.rvPublications.adapter = PublicationAdapter(viewModel, it)
            if (viewModel.selectedPublication != null) viewModel.loadEditions(viewModel.selectedPublication!!)
            else if(it.isNotEmpty()) viewModel.loadEditions(it.first())
        }
        // A new adapter replaces the old one on every update instead of changing the existing
        // list.
        viewModel.editions.observe(viewLifecycleOwner){
            binding.rvEditions.adapter = EEditionAdapter(it, viewModel)
        }

        // The Boolean in the pair chooses the action: true prints the URL at once, false opens the
        // share sheet for it.
        viewModel.pdfData.observe(viewLifecycleOwner){
            if (it.second) printPdfFromUrl(it.first)
            else
                showPdfDialog(it.first)
        }
        AnalyticsCollector.sendScreenEvent( "e-Edition | https://newsroom.example/")
    }

    /**
     * Publications are reloaded every time the screen resumes, which in turn reloads editions
     * through the publications observer.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadPublications()
    }

    private fun printPdfFromUrl(url: String) {
        val adapter = object: PrintDocumentAdapter(){

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?
            ) {
                // The page count is not known before download, so the layout reports only a
                // document type and always marks the content as changed.
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                    return
                }

                val pdi = PrintDocumentInfo.Builder("E-edition").setContentType(
                    PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
                callback?.onLayoutFinished(pdi, true)
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                // The copy runs on the IO dispatcher because it opens a network stream; results go
                // back through the print framework's callback.
                lifecycleScope.launch(Dispatchers.IO) {
                    var input: InputStream? = null
                    var output: FileOutputStream? = null
                    try {
                        input = URL(url).openStream()
                        output = FileOutputStream(destination?.fileDescriptor)

                        val buf = ByteArray(1024)
                        var bytesRead = input.read(buf)
                        // read returns -1 at end of stream, which ends the loop; each pass copies
                        // up to 1024 bytes.
                        while (bytesRead > 0) {
                            output.write(buf, 0, bytesRead)
                            bytesRead = input.read(buf)
                        }
                        // All pages are reported as written, because the PDF bytes are passed
                        // through unchanged.
                        callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback?.onWriteFailed(e.message)
                    } finally {
                        try {
                            input?.close()
                            output?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }

            }
        }
        // Printing starts only while the fragment is attached to an activity; otherwise the call
        // does nothing.
        activity?.let {
            val printManager =
                it.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print("PRINT", adapter, null)
        }
    }
    
    /**
     * Copy and Save close the sheet after acting, while Print leaves it open.
     */
    private fun showPdfDialog(file: String) {
        val dialog = BottomSheetDialog(requireActivity(), R.style.AppBottomSheetDialogTheme)
        val dialogBinding = DialogSharePdfBinding.inflate(LayoutInflater.from(context))
        dialog.setContentView(dialogBinding.root)
        dialogBinding.apply {
            tvUrl.text = file
            bCancel.setOnClickListener { dialog.dismiss() }
            tvCopy.setOnClickListener {
                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("label", file)
                clipboard.setPrimaryClip(clip)
                dialog.dismiss()
            }
            tvSave.setOnClickListener { 
                downloadFile(file)
                dialog.dismiss()
                
            }
            tvPrint.setOnClickListener {   printPdfFromUrl(file) }
        }
        dialog.show()
    }

    private fun downloadFile(fileUrl: String) {
        // From Android 13 on, no storage permission is checked; on older versions a missing
        // permission triggers a request and this call stops, leaving the permission callback to
        // start the download.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        try {
            val uri = Uri.parse(fileUrl)
            val request = DownloadManager.Request(uri)
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setTitle("E-edition")
            // Each download is saved in the public Downloads folder under the same name,
            // E-edition.pdf.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "E-edition.pdf")
            val downloadManager = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

}
