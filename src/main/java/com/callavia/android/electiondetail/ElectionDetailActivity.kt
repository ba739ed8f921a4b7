/*
 * onCreate builds the service URL with the uuid extra as its id parameter and queues a GET on the
 * injected Volley queue. On success the JSON is turned into ElectionStats and shown. On failure,
 * the service's message, or a generic string, goes into a dialog. Either way the spinner is
 * hidden. openElectionDetails starts the screen with the extra it reads.
 */
package com.callavia.android.electiondetail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.google.gson.JsonParser
import com.callavia.android.R
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ElectionDetailActivityBinding
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parseElectionStats
import com.squareup.picasso.Picasso
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The details of an election asset (a candidate's profile or an issue), fetched by its uuid:
 * title, picture and description.
 */
@AndroidEntryPoint(BaseActivity::class)
class ElectionDetailActivity : Hilt_ElectionDetailActivity() {

    /**
     * Filled by Hilt inside super.onCreate, so it is ready for the request made below.
     */
    @Inject
    lateinit var requestQueue: RequestQueue
    private lateinit var binding: ElectionDetailActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ElectionDetailActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ivClose.setOnClickListener { finish() }

        // A missing extra sends an empty id; appendQueryParameter encodes the value.
        val url = Uri.parse("https://publisher.example/tncms/webservice/v1/election/get").buildUpon()
            .appendQueryParameter("id", intent.getStringExtra(UUID) ?: "")
            .build()
        requestQueue.add(StringRequest(url.toString(), { response ->
            binding.progressBar.visibility = View.GONE
            show(parseElectionStats(JsonParser.parseString(response).asJsonObject))
        }, { error ->
            binding.progressBar.visibility = View.GONE
            // The service answers an error with {"message": ...}.
            val message = try {
                // With no response at all, such as a timeout, networkResponse is null, so the
                // catch leaves the message empty and the generic text is shown.
                JsonParser.parseString(String(error.networkResponse.data)).asJsonObject.getString("message")
            } catch (e: Exception) {
                ""
            }
            DialogSimpleMessage.create(message.ifEmpty { getString(R.string.login_unexpected_error) }, supportFragmentManager)
        }))
    }

    private fun show(stats: ElectionStats) {
        binding.tvTitle.text = stats.title
        binding.tvDescription.text = stats.description
        // With no picture, the view is hidden and no load or resize happens.
        if (stats.imageUrl.isEmpty()) {
            binding.ivImage.visibility = View.GONE
            return
        }
        Picasso.get().load(stats.imageUrl).placeholder(R.drawable.default_image).into(binding.ivImage)
        // The picture keeps the proportions the service gives for it.
        if (stats.width > 0 && stats.height > 0) binding.ivImage.post {
            // Runs after layout, when the width is known. With a 1080 px width and an 800 by 600
            // picture the height becomes 810; multiplying before dividing keeps integer division
            // from losing more.
            binding.ivImage.layoutParams.height = binding.ivImage.width * stats.height / stats.width
            binding.ivImage.requestLayout()
        }
    }

    companion object {
        private const val UUID = "uuid"

        fun openElectionDetails(context: Context, uuid: String) {
            context.startActivity(Intent(context, ElectionDetailActivity::class.java).putExtra(UUID, uuid))
        }
    }
}
