/*
 * Runs the in-meeting chat screen by binding the view model's LiveData to the message list, the
 * private-recipient board, the file button and the message entry row. Every observer is tied to
 * viewLifecycleOwner, so the bindings end when the view is destroyed and are set up again on the
 * next onViewCreated. Typed text enables the send button. Tapping send launches addMessage on the
 * IO dispatcher with the current recipient and clears the field. Each message update refreshes the
 * adapter and stores the time of the latest message that is a notification or not the user's own.
 */
package net.evvotec.anymeeting.ui.features.meeting.chat

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import analytics.Analytics
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatRecipient
import app.chat.ui.RecipientSelectListener
import extensions.viewModel
import app.email.domain.popBackStack
import app.email.domain.showKeyboard
import app.email.domain.showTopToast
import app.util.event.observeEvent
import bundle.BaseFragment
import chat.adapter.ChatMessageAdapter
import bralano.ChatClickListener
import com.necam.mobilemeetings.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import bralano.BralaNoFragmentArgs
import bralano.BralaNoViewModel

class BralaNoFragment :
    BaseFragment(R.layout.fragment_meeting_chat) {

    private val viewModel: BralaNoViewModel by viewModel()

    private val messageAdapter = ChatMessageAdapter()

    private val args by navArgs<BralaNoFragmentArgs>()
    /**
     * This lives on the fragment instance, not the view, so the keyboard opens only on the first
     * view creation even though args.openKeyboard stays true when the view is rebuilt.
     */
    private var shouldFocusInput = true

    companion object {
        /**
         * This is the adapter position that counts as the top of the list for the auto-scroll
         * check.
         */
        const val DEFAULT_POSITION = 0
    }

    override fun onResume() {
        super.onResume()
        // The callback is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed, and until then it intercepts back presses to log the close before popping.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Analytics.logEvent("Mobile App - Meeting Chat - Close chat")
                    popBackStack()
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()

        Analytics.logScreenChange(this, "chat")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (args.openKeyboard && shouldFocusInput) {
            view.findViewById<EditText>(R.id.chatEntryFieldEditText).showKeyboard()
            shouldFocusInput = false
        }

        view.findViewById<RecyclerView>(R.id.messagesList).adapter = messageAdapter
        // Turning off change animations makes an item updated in place redraw directly instead of
        // cross-fading.
        view.findViewById<RecyclerView>(R.id.messagesList).itemAnimator =
            DefaultItemAnimator().apply { supportsChangeAnimations = false }

        messageAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // The list scrolls only for inserts that start at position 0. For example, 3
                // messages inserted at 0 scroll the list to 0, while an insert starting at 5
                // leaves the scroll position alone.
                if (positionStart == DEFAULT_POSITION) {
                    this@BralaNoFragment.view?.findViewById<RecyclerView>(R.id.messagesList)
                        ?.layoutManager?.scrollToPosition(
                            positionStart
                        )
                }
            }
        })

        viewModel.messages.observe(viewLifecycleOwner) { messages ->
            messageAdapter.setMessages(messages)
            // lastOrNull scans in list order, so for [other, mine, mine] it picks the other
            // person's message. If no message matches, no timestamp is set.
            messages.lastOrNull { it.isNotification || !it.isUserMessage }
                ?.let { lastMessage ->
                    viewModel.viewModelScope.launch {
                        viewModel.meetingInteractor.setTimestamp(lastMessage.time)
                    }
                }
        }

        viewModel.participants.observe(viewLifecycleOwner) { participants ->
            messageAdapter.setEvents(participants)
        }

        // The same flag also lets the adapter accept recipient selection and shows or hides the
        // recipient board.
        viewModel.privateChatEnabled.observe(viewLifecycleOwner) { isPrivateRecipient ->
            messageAdapter.setSelectionEnabled(isPrivateRecipient)
            view.findViewById<View>(R.id.privateRecipientBoard).visibility =
                if (isPrivateRecipient) View.VISIBLE else View.GONE
        }

        viewModel.chatRecipientSource.observeEvent(viewLifecycleOwner) {
            context?.showTopToast(it)
        }

        // This reads privateChatEnabled.value, which may still be null before that LiveData emits.
        // A null value counts as false and leaves the button disabled and gray.
        viewModel.chatEnabled.observe(viewLifecycleOwner) { isChatEnabled ->
            requireView().findViewById<ImageView>(R.id.fileChatButton).isEnabled =
                isChatEnabled && viewModel.privateChatEnabled.value == true

            val drawable =
                if (viewModel.privateChatEnabled.value == true && isChatEnabled) {
                    R.drawable.ic_white_plus_blue_circle
                } else {
                    R.drawable.ic_white_plus_gray_circle
                }
            requireView().findViewById<ImageView>(R.id.fileChatButton).setImageResource(drawable)
        }

        // The enabled state and the icon both need the two flags to be true, whichever of the
        // two observers fired last.
        viewModel.privateChatEnabled.observe(viewLifecycleOwner) { canShareFile ->
            requireView().findViewById<ImageView>(R.id.fileChatButton).isEnabled =
                canShareFile && viewModel.chatEnabled.value == true

            val drawable =
                if (canShareFile && viewModel.chatEnabled.value == true) {
                    R.drawable.ic_white_plus_blue_circle
                } else {
                    R.drawable.ic_white_plus_gray_circle
                }

            requireView().findViewById<ImageView>(R.id.fileChatButton).setImageResource(drawable)
        }

        // This second chatEnabled observer only toggles the "unable to send" banner, which is the
        // inverse of the flag.
        viewModel.chatEnabled.observe(viewLifecycleOwner) { isChatEnabled ->
            view.findViewById<View>(R.id.unableToSendMessage)?.visibility =
                if (isChatEnabled) View.GONE else View.VISIBLE
        }

        // The picked and not-picked views are always shown in opposite states, so exactly one of
        // them is visible.
        viewModel.hasRecipient.observe(viewLifecycleOwner) { hasRecipient ->
            view.findViewById<View>(R.id.recipientPicked).visibility =
                if (hasRecipient) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.recipientNotPicked).visibility =
                if (hasRecipient) View.GONE else View.VISIBLE
        }
        viewModel.recipientName.observe(viewLifecycleOwner) { recipientName ->
            view.findViewById<TextView>(R.id.recipientName).text = recipientName
        }

        view.findViewById<View>(R.id.selectNewRecipientArea).setOnClickListener(ChatClickListener(this, 0))

        view.findViewById<ImageView>(R.id.sendButton).apply {
            // The initial state comes from the field's current text, because the TextWatcher fires
            // only on later changes, such as after restored text is already in place.
            isEnabled = view.findViewById<EditText>(R.id.chatEntryFieldEditText)
                .text
                .isNotBlank()

            setOnClickListener {
                Analytics.logEvent("Mobile App - Meeting Chat - Tap Send Message")
                val message = view.findViewById<EditText>(R.id.chatEntryFieldEditText)
                    .text
                    .toString()
                    .trim()
                // The message is trimmed and captured before the field is cleared below. The clear
                // does not wait for addMessage to finish.
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.meetingInteractor.addMessage(
                        message = message,
                        type = viewModel.recipient.value as ChatRecipient?
                    )
                }
                view.findViewById<EditText>(R.id.chatEntryFieldEditText).text.clear()
            }
        }

        view.findViewById<EditText>(R.id.chatEntryFieldEditText).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    val text = editable.toString()

                    // The text is read again through the fragment's view, and the button is
                    // disabled when the view or the field is missing.
                    this@BralaNoFragment.view?.findViewById<ImageView>(R.id.sendButton)?.isEnabled =
                        this@BralaNoFragment.view?.findViewById<EditText>(R.id.chatEntryFieldEditText)
                            ?.text
                            ?.isNotBlank() ?: false

                    // This fires on every edit that leaves non-blank text, so each keystroke in a
                    // non-empty field logs one event.
                    if (!this@BralaNoFragment.view?.findViewById<EditText>(R.id.chatEntryFieldEditText)?.text.isNullOrBlank()) {
                        Analytics.logEvent("Mobile App - Meeting Chat - Tap Text Field")
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            }
        )

        // A recipient picked in the adapter, which may be null, is passed straight to the view
        // model. The view model then drives hasRecipient and recipientName above.
        messageAdapter.setListener(object : RecipientSelectListener {
            override fun onRecipientSelected(recipient: ChatRecipient?) =
                viewModel.selectRecipient(recipient)
        })
    }
}
