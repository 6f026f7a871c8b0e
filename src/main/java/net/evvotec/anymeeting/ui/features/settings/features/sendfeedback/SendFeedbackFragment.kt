/*
 * Feedback screen where the user picks a feedback type from a chip group, writes a description and
 * sends it from a toolbar menu item. The type and the description are pushed into the view model
 * as they change. The send item is enabled only while the description is not blank. The menu item
 * is kept in a field so that the text watcher can toggle it after the menu is built.
 */
package net.evvotec.anymeeting.ui.features.settings.features.sendfeedback

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import com.necam.mobilemeetings.R
import analytics.Analytics
import bundle.BaseFragment
import app.email.domain.showKeyboard
import extensions.viewModel
import app.feedback.domain.FeedbackType
import kotlinx.android.synthetic.main.fragment_send_feedback.*
import app.util.observer.ObserverDispatcher
import app.feedback.ui.SendFeedbackViewModel

internal class SendFeedbackFragment : BaseFragment(
    R.layout.fragment_send_feedback,
    navigationIcon = R.drawable.ic_toolbar_close
) {

    private val viewModel by viewModel<SendFeedbackViewModel>()

    companion object {

        const val DEFAULT_VALUE = 0
    }

    /**
     * Null until onCreateOptionsMenu runs, so the text watcher's safe call does nothing for edits
     * made before the menu exists.
     */
    private var sendMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's options menu callbacks are not invoked and the send item
        // never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.send_feedback, menu)
        sendMenuItem = menu.findItem(R.id.send_feedback_item)?.apply {
            isEnabled = !descriptionEditText.text.isBlank()
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.send_feedback_item) {
            // Nothing is sent when the fragment has no activity, but the click is still logged and
            // reported as handled.
            activity?.let(viewModel::sendLogs)
            Analytics.logButtonClick("send feedback")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, "send_feedback")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.feedbackType.observe(viewLifecycleOwner, ObserverDispatcher(this))
        feedbackTypeChipGroup.setOnCheckedChangeListener { _, checkedId ->
            viewModel.setFeedbackType(
                when (checkedId) {
                    R.id.ideaChip -> FeedbackType.IDEA
                    R.id.otherChip -> FeedbackType.OTHER
                    R.id.problemChip -> FeedbackType.PROBLEM
                    else -> throw IllegalArgumentException("Illegal chip id")
                }
            )
        }
        descriptionEditText.showKeyboard()
        descriptionEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                viewModel.setDescription(editable.toString())
                sendMenuItem?.isEnabled = !descriptionEditText.text.isBlank()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        })
    }
}
