/*
 * Shows an author's profile page, drawing the header first from the author passed in the launch
 * intent. It then asks the view model for the full profile and the author's items, and their
 * LiveData results replace the header and fill the list. The author field is the state everything
 * shares: it is set from the intent, overwritten by each profile update, and read by the follow
 * toggle. The toggle flips the followed flag in Prefs, logs the change and redraws the button.
 */
package com.callavia.android.search.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActionbarBinding
import com.callavia.android.databinding.ActivityAuthorBinding
import com.callavia.android.db.Prefs
import com.callavia.android.search.adapter.SearchAdapter
import com.callavia.android.search.model.Author
import com.callavia.android.search.viewmodel.AuthorViewModel
import com.callavia.android.utilities.AnalyticsCollector
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import androidx.appcompat.app.AppCompatActivity

@AndroidEntryPoint(AppCompatActivity::class)
class AuthorActivity : Hilt_AuthorActivity() {

    /**
     * Obtained through viewModels(), so it is tied to this activity and kept across configuration
     * changes.
     */
    private val viewModel: AuthorViewModel by viewModels()
    /**
     * Stays null when the intent carries no author; then nothing is requested and the follow
     * button does nothing.
     */
    private var author: Author? = null

    /**
     * Created with the activity, attached to the list in onCreate and filled only by the
     * authorItems observer.
     */
    private val adapter = SearchAdapter("liked_author")
    private lateinit var binding: ActivityAuthorBinding

    companion object {
        /**
         * The extra key written by launchNewInstance and read back in onCreate; both sides must
         * use it for the author to arrive.
         */
        private const val AUTHOR = "author"

        fun launchNewInstance(context: Context, author: Author) {
            val intent = Intent(context, AuthorActivity::class.java)
            intent.putExtra(AUTHOR, author)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAuthorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.root.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.tvName.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvByline.setTextColor(CustomizationConfig.sectionTextColor)

        binding.tvFollow.setOnClickListener { toggleFollow() }

        binding.rvRecentlyPublished.layoutManager = LinearLayoutManager(this)
        binding.rvRecentlyPublished.adapter = adapter

        setupActionBar()

        // The header is filled from the intent values at once, so it shows something before the
        // profile request returns.
        author = intent.getParcelableExtra(AUTHOR)
        author?.let {
            binding.tvName.text = "${it.firstName} ${it.lastName}"
            binding.tvByline.text = it.title
            if (it.avatarUrl.isNotEmpty()) {
                Picasso.get().load(it.avatarUrl).into(binding.ivAvatar)
            }

            // Runs only after author is set, since it reads that field.
            setFollowButtonText()

            // Both requests use the intent author's id; their results come back through the
            // observers registered below.
            viewModel.getAuthorProfile(it.id)
            viewModel.getAuthorsItems(it.id)

            AnalyticsCollector.sendScreenEvent("Profile:${it.id}")
        }

        viewModel.isLoading.observe(this) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Null values are skipped; each non-null message opens one dialog and is then reported as
        // consumed to the view model.
        viewModel.errorMessage.observe(this) {
            it?.let { message ->
                DialogSimpleMessage.create(message, supportFragmentManager)
                viewModel.consumeError()
            }
        }

        viewModel.authorItems.observe(this) {
            adapter.setItems(it)
        }

        // The fetched profile replaces the intent author, so later follow toggles use its id. If
        // the first name is empty, the screen name is used, and an empty byline falls back to the
        // title: byline "" with title "Editor" shows "Editor". An empty avatar URL keeps whatever
        // image was loaded before.
        viewModel.author.observe(this) {
            author = it
            binding.tvName.text = "${if (it.firstName.isEmpty()) it.screenName else it.firstName} ${it.lastName}"
            binding.tvByline.text = it.byline.ifEmpty { it.title }
            if (it.avatarUrl.isNotEmpty()) {
                Picasso.get().load(it.avatarUrl).into(binding.ivAvatar)
            }
        }
    }

    /**
     * Reads the current state from Prefs, stores the opposite, logs it with the source "Profile
     * page", and redraws the button.
     */
    private fun toggleFollow() {
        author?.let {
            if (Prefs.isAuthorFollowed(it.id)) {
                Prefs.unfollowAuthor(it.id)
                AnalyticsCollector.followAuthor(it.id, false, "Profile page")
            } else {
                Prefs.followAuthor(it.id)
                AnalyticsCollector.followAuthor(it.id, true, "Profile page")
            }
            setFollowButtonText()
        }
    }

    /**
     * Reads Prefs on every call, so the button always shows the stored state.
     */
    private fun setFollowButtonText() {
        author?.let {
            if (Prefs.isAuthorFollowed(it.id)) {
                binding.tvFollow.setText(R.string.following)
                binding.ivFollow.setImageResource(R.drawable.ic_check_circle)
            } else {
                binding.tvFollow.setText(R.string.follow_for_latest)
                binding.ivFollow.setImageResource(R.drawable.ic_notifications)
            }
        }
    }

    /**
     * Does nothing when there is no support action bar. The custom view has to be set before it is
     * bound. DISPLAY_SHOW_CUSTOM is ORed into the existing options so that they are kept.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.let {
            it.setBackgroundDrawable(ColorDrawable(CustomizationConfig.navBarBackgroundColor))
            it.setDisplayShowTitleEnabled(false)
            it.setCustomView(R.layout.actionbar)
            it.setDisplayOptions(it.displayOptions.or(ActionBar.DISPLAY_SHOW_CUSTOM))
            val actionbarBinding = ActionbarBinding.bind(it.customView)
            actionbarBinding.ivBackImgTop.visibility = View.VISIBLE
            actionbarBinding.ivBackImgTop.setColorFilter(CustomizationConfig.navBarTextColor)
            actionbarBinding.ivBackImgTop.setOnClickListener { finish() }

            actionbarBinding.ivAction.visibility = View.GONE
            ProfileConfig.loadHeader(actionbarBinding.ivLogo)
            window.statusBarColor = CustomizationConfig.navBarBackgroundColor
        }
    }
}
