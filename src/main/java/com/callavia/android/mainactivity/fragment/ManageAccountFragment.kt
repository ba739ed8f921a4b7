/*
 * Provides an account screen where the user either changes their screen name or changes their
 * password, with two tabs switching between the two forms. Button taps pass the typed field text
 * to UserViewModel. Observers on the ViewModel's LiveData then launch login, toggle the spinner,
 * show errors or confirm success. After each handled event, the observer calls back into the
 * ViewModel through consumeLoginPrompt, consumeError, screenNameChanged or passwordChanged.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentManageAccountBinding
import com.callavia.android.user.UserProfile
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class ManageAccountFragment: Hilt_ManageAccountFragment(R.layout.fragment_manage_account) {

    /**
     * The ViewModel is scoped to this fragment, so its state lasts across view recreation while
     * the fragment itself remains.
     */
    private val viewModel: UserViewModel by viewModels()
    /**
     * Assigned in onViewCreated; setChangePassword and every listener depend on it being bound
     * first.
     */
    private lateinit var binding: FragmentManageAccountBinding


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = FragmentManageAccountBinding.bind(view)

        with(binding) {

            // Set up the ui
            with(binding) {
                // Filled from UserProfile at setup and read again after a successful rename, so
                // the header tracks the stored name.
                tvScreenName.text = UserProfile.getScreenName()

                // Both entries go to the ViewModel exactly as typed, including empty strings; any
                // comparison or validation is left to changeScreenName.
                bChangeName.setOnClickListener {
                    viewModel.changeScreenName(
                        etName.text.toString(),
                        etRepeatName.text.toString()
                    )
                }
                bChangePassword.setOnClickListener {
                    viewModel.changePassword(
                        etCurrentPassword.text.toString(),
                        etNewPassword.text.toString(),
                        etRepeatPassword.text.toString()
                    )
                }
                clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
                tvScreenName.setTextColor(CustomizationConfig.sectionHeaderColor)
                // Only these five labels get the section text color; other text keeps its layout
                // color.
                arrayOf(labelScreenName, labelConfirmScreenName, labelPassword, labelNewPassword, labelRepeatPassword).forEach { view ->
                    view.setTextColor(CustomizationConfig.sectionTextColor)
                }
                CustomizationConfig.setSelectedColors(bChangeName)
                CustomizationConfig.setSelectedColors(bChangePassword)
                // The screen-name form is the one shown first.
                setChangePassword(false)
                tvChangePassword.setOnClickListener { setChangePassword(true) }
                tvChangeScreenName.setOnClickListener { setChangePassword(false) }
            }



            // Only a true value acts; false emissions are ignored.
            viewModel.promptToLogin.observe(viewLifecycleOwner) { show ->
                if (show) {
                    launchLoginFlow(requireContext(), "profile")
                    viewModel.consumeLoginPrompt()
                }
            }

            viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
                progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
                // Closing the keyboard at load start stops it from covering the spinner or the
                // result dialog.
                if (isLoading) hideKeyboard(requireActivity())
            }

            // A null message means there is nothing to show, so consumeError runs only after a
            // dialog has been created.
            viewModel.showError.observe(viewLifecycleOwner) { message ->
                if (message != null) {
                    showMessage(message)
                    viewModel.consumeError()
                }
            }

            viewModel.changeScreenName.observe(viewLifecycleOwner) { changed ->
                if (changed) {
                    // If the fragment is detached, activity is null and these UI updates are
                    // skipped, but screenNameChanged below still runs.
                    activity?.runOnUiThread {
                        tvScreenName.text = UserProfile.getScreenName()
                        etName.setText("")
                        etRepeatName.setText("")
                        showMessage(getString(R.string.screenname_changed))
                    }
                    viewModel.screenNameChanged()
                }
            }

            // On success all three password fields are cleared, so the typed passwords do not stay
            // on screen.
            viewModel.changePassword.observe(viewLifecycleOwner) { changed ->
                if (changed) {
                    activity?.runOnUiThread {
                        etCurrentPassword.setText("")
                        etNewPassword.setText("")
                        etRepeatPassword.setText("")
                        showMessage(getString(R.string.password_changed))
                    }
                    viewModel.passwordChanged()
                }
            }
        }
    }

    /**
     * Shows one form and hides the other, then swaps the tab colors so the selected tab is filled.
     * For example, true makes llPassword visible and gives tvChangePassword buttonTextColor on
     * buttonColor, while tvChangeScreenName gets the inverse.
     */
    private fun setChangePassword(showPasswordForm: Boolean) {
        binding.llPassword.visibility = if (showPasswordForm) View.VISIBLE else View.GONE
        binding.llScreenname.visibility = if (showPasswordForm) View.GONE else View.VISIBLE
        if (showPasswordForm) {
            binding.tvChangePassword.setTextColor(CustomizationConfig.buttonTextColor)
            binding.tvChangePassword.setBackgroundColor(CustomizationConfig.buttonColor)
            binding.tvChangeScreenName.setTextColor(CustomizationConfig.buttonColor)
            binding.tvChangeScreenName.setBackgroundColor(CustomizationConfig.buttonTextColor)
        } else {
            binding.tvChangePassword.setTextColor(CustomizationConfig.buttonColor)
            binding.tvChangePassword.setBackgroundColor(CustomizationConfig.buttonTextColor)
            binding.tvChangeScreenName.setTextColor(CustomizationConfig.buttonTextColor)
            binding.tvChangeScreenName.setBackgroundColor(CustomizationConfig.buttonColor)
        }
    }

    /**
     * Each call creates a new dialog on the child fragment manager, so the dialog is tied to this
     * fragment's lifecycle.
     */
    private fun showMessage(message: String) {
        DialogSimpleMessage.create(message, childFragmentManager)
    }
}
