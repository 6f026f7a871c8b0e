/*
 * Shows the meeting notes web view and connects it to a view model. When the view is created, it
 * marks the toolbar subtitle read-only if remote config forbids writing. It then feeds three
 * sources into MeetingNotesObserver instances, told apart by 0, 1 and 2: the web view's
 * scriptLoaded flag, the view model's notes and its security status.
 */
package net.evvotec.anymeeting.ui.features.meeting.notes

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import analytics.Analytics
import extensions.ViewModelFactory
import app.email.domain.popBackStack
import app.meeting.notes.MeetingNotesObserver
import app.meeting.notes.NotesViewModel
import app.meeting.rtc.RemoteConfig
import bundle.BaseFragment
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.notes.view.NotesWebView

@SuppressLint("SetJavaScriptEnabled")
class MeetingNotesFragment : BaseFragment(R.layout.fragment_meeting_notes, toolbarId = R.id.toolbar) {
    /**
     * Scoped to this fragment and built through ViewModelFactory instead of the default factory.
     */
    private val viewModel by viewModels<NotesViewModel>(factoryProducer = { ViewModelFactory })

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, "notes")
    }

    override fun onResume() {
        super.onResume()
        // The callback is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        // While present it is enabled and takes over the back press by popping the back stack.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    popBackStack()
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The web view reads the same remote flag for its focusability and page toolbar, so the
        // subtitle matches what the page allows.
        if (!RemoteConfig.isNotesWebViewWritable()) {
            view.findViewById<Toolbar>(R.id.toolbar)?.setSubtitle(R.string.notes_subtitle_read_only)
        }
        (view.findViewById(R.id.webView) as NotesWebView)
            .scriptLoaded
            .observe(viewLifecycleOwner, MeetingNotesObserver(this, 0))
        viewModel.notes.observe(viewLifecycleOwner, MeetingNotesObserver(this, 1))
        viewModel.securityStatus.observe(viewLifecycleOwner, MeetingNotesObserver(this, 2))
    }
}
