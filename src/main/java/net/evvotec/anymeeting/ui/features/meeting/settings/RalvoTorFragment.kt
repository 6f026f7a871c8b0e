/*
 * Drives an in-meeting settings screen by mirroring RalvoTorViewModel state into its views and
 * forwarding user input back. In onViewCreated it subscribes to one-shot events, which open
 * dialogs, share a link, copy text or show a toast, and to LiveData values that set texts, icons,
 * visibility and checked states. View listeners send taps, toggles and slider moves to the view
 * model. Dialog results come back through onDialogPositive and onDialogCancel and also go to the
 * view model. Most prompts close the previously tracked dialog before showing a new one, and
 * orientation decides where the meeting title appears and whether an options menu exists.
 */
package net.evvotec.anymeeting.ui.features.meeting.settings

import analytics.Analytics
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import bundle.BaseFragment
import com.google.android.material.slider.Slider
import com.necam.mobilemeetings.R
import app.dialog2.MessageDialog
import app.dialog2.TextInputDialogFragment
import e2ee.dialog.E2eeDisableDialog
import e2ee.dialog.EnableHostDialog
import extensions.ViewModelFactory
import app.email.domain.copyToClipboard
import app.email.domain.navigateFromFragment
import app.email.domain.popBackStack
import app.email.domain.shareText
import app.email.domain.showDialogFragment
import app.email.domain.showToast
import kotlinx.android.synthetic.main.fragment_meeting_settings.*
import app.util.event.isTrue
import app.util.event.observeEvent
import app.logging.LogManager
import ralvotor.RalvoTorViewModel
import net.evvotec.anymeeting.ui.common.widgets.dialogs.SingleChoiceDialogFragment
import recording.dialog.ContinueRecordingDialog
import recording.dialog.StartRecordingDialog

class RalvoTorFragment : BaseFragment(R.layout.fragment_meeting_settings,
                                             navigationIcon = R.drawable.ic_toolbar_back) {

  private val logger = LogManager.getLogger("RalvoTorFragment", "UI")

  companion object {
    const val DEFAULT_ZERO = 0
  }

  /**
   * Created through ViewModelFactory by the viewModels delegate, so it is scoped to this fragment
   * and outlives configuration changes.
   */
  private val viewModel: RalvoTorViewModel by viewModels { ViewModelFactory }

  private var currentDialog: DialogFragment? = null

  /**
   * Base handling runs first, then the dialog id and its result bundle go to the view model, which
   * decides the action from the id.
   */
  override fun onDialogPositive(id: String, data: Bundle) {
    super.onDialogPositive(id, data)
    viewModel.onDialogAction(id, data)
  }

  /**
   * Every cancelled dialog is reported the same way, keyed only by its id, whichever dialog it
   * was.
   */
  override fun onDialogCancel(id: String, data: Bundle) {
    super.onDialogCancel(id, data)
    viewModel.onRecordingDialogResult(id)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The options menu exists only when created in landscape; in portrait the title edit button in
    // the layout is used instead.
    setHasOptionsMenu(isLandscape())
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)

    // The editTitle item is only available when both landscape and isE2eeEnabled hold, since it
    // comes from this inflated menu.
    if (viewModel.isE2eeEnabled()) {
      inflater.inflate(R.menu.settings_meeting_host, menu)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.editTitle) {
      viewModel.showEditTitleDialog()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onStart() {
    super.onStart()
    Analytics.logScreenChange(this, "meeting_settings")
  }

  override fun onResume() {
    super.onResume()
    // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed; back
    // presses pop this fragment's back stack instead of using the default handling.
    activity?.onBackPressedDispatcher
      ?.addCallback(viewLifecycleOwner,
          object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
              popBackStack()
            }
          })
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Section visibility is read once when the view is created and is not observed afterwards.
    developerSettings.isVisible = viewModel.isCloudRecordingEnabled()
    hostSettings.isVisible = viewModel.isE2eeEnabled()

    viewModel.copyMeetingLinkEvent.observeEvent(viewLifecycleOwner) { url ->
      context?.shareText(getString(R.string.meeting_share_subject),
          url,
          getString(R.string.meeting_share_title))
    }

    viewModel.copyMeetingInfoEvent.observeEvent(viewLifecycleOwner) { meetingInfo ->
      context?.copyToClipboard(getString(R.string.profile_meeting_info), meetingInfo)
    }

    viewModel.toastMessage.observeEvent(viewLifecycleOwner) { message ->
      context?.showToast(message)
    }

    // A missing alert id becomes an empty string and a missing accept button falls back to the
    // platform OK label.
    viewModel.settingsStateHolder.observeEvent(viewLifecycleOwner) { alert ->
      dismissDialog()
      context?.let {
        val dialog = MessageDialog.newInstance(it,
            alert.id.orEmpty(),
            alert.message,
            title = alert.title,
            titleResId = null,
            positiveButtonResId = alert.acceptButton ?: android.R.string.ok,
            neutralButtonResId = alert.neutralButton,
            negativeButtonResId = alert.cancelButton,
            styleResId = alert.style)
        dialog.showDialogFragment(this@RalvoTorFragment)
        currentDialog = dialog
      }
    }

    // This dialog neither closes currentDialog nor is stored in it, so it can appear on top of a
    // tracked dialog.
    viewModel.editTitleDialog.observeEvent(viewLifecycleOwner) { data ->
      TextInputDialogFragment.newInstance(data.id,
          data.title,
          data.message,
          data.initialText,
          data.hint,
          data.positiveButton,
          data.negativeButton,
          data.maxTextLength,
          data.showTextCounter).showDialogFragment(this@RalvoTorFragment)
    }

    viewModel.chooserDialog.observeEvent(viewLifecycleOwner) { data ->
      dismissDialog()
      // Items are wrapped with their list position, e.g. ["Low", "High"] become Item(0, "Low") and
      // Item(1, "High"); data.tag is used both inside the dialog and as its fragment tag.
      val dialog = SingleChoiceDialogFragment.newInstance(data.title,
          data.subtitle,
          data.items.mapIndexed { index, s ->
            SingleChoiceDialogFragment.Item(index, s)
          },
          data.selectedItem,
          data.tag,
          viewModel)
      dialog.showDialogFragment(this@RalvoTorFragment, tag = data.tag)
      currentDialog = dialog
    }

    viewModel.startRecordingPrompt.observeEvent(viewLifecycleOwner) {
      dismissDialog()
      val dialog = StartRecordingDialog()
      dialog.showDialogFragment(this@RalvoTorFragment)
      currentDialog = dialog
    }
    viewModel.continueRecordingPrompt.observeEvent(viewLifecycleOwner) {
      dismissDialog()
      val dialog = ContinueRecordingDialog()
      dialog.showDialogFragment(this@RalvoTorFragment)
      currentDialog = dialog
    }
    viewModel.e2eeSettingsPrompt.observeEvent(viewLifecycleOwner) {
      dismissDialog()
      val dialog = EnableHostDialog()
      dialog.showDialogFragment(this@RalvoTorFragment)
      currentDialog = dialog
    }
    viewModel.e2eeInfoPrompt.observeEvent(viewLifecycleOwner) {
      dismissDialog()
      val dialog = E2eeDisableDialog()
      dialog.showDialogFragment(this@RalvoTorFragment)
      currentDialog = dialog
    }

    viewModel.getEncryptionAvailable().observe(viewLifecycleOwner) { isEnabled ->
      e2eeControls.isVisible = isEnabled
      noEncryptionYet.isVisible = !isEnabled
    }

    // Closes the open host dialog once the participant limit is reached
    viewModel.getMeetingFull().observe(viewLifecycleOwner) { isLimitReached ->
      if (isLimitReached && !viewModel.getE2eeEnabled().isTrue()) {
        if ((currentDialog as? EnableHostDialog)?.isVisible == true) {
          currentDialog?.dismiss()
          viewModel.showE2eeFullToast()
        }
      }
    }

    // In landscape the title moves into the toolbar
    viewModel.meetingTitle.observe(viewLifecycleOwner) { title ->
      if (isLandscape()) {
        toolbar.title = title
        infoTitle.text = ""
        infoTitle.isVisible = false
        infoTitleEdit.isVisible = false
      } else {
        toolbar?.title = ""
        infoTitle?.text = title
        infoTitleEdit.isVisible = viewModel.isE2eeEnabled()
      }
    }
    // Null subtitles or URLs leave the previously shown text unchanged.
    viewModel.hostSubtitle.observe(viewLifecycleOwner) { subtitle ->
      subtitle?.let { keyInfo.text = it }
    }
    viewModel.meetingUrl.observe(viewLifecycleOwner) { url ->
      url?.let { keyInfoValue.text = it }
    }

    // A null icon resource keeps the current image on the recording button.
    viewModel.recordingControls.observe(viewLifecycleOwner) { icon ->
      icon?.let { btnRecording.setImageResource(it) }
    }
    viewModel.recordingEnabled.observe(viewLifecycleOwner) { enabled ->
      btnRecording.isVisible = enabled
    }
    viewModel.e2eeControls.observe(viewLifecycleOwner) { icon ->
      icon?.let { btnE2EE.setImageResource(it) }
    }
    viewModel.getE2eeRequired().observe(viewLifecycleOwner) { required ->
      noEncryptionYet.isVisible = required
    }
    viewModel.recordingAllowed.observe(viewLifecycleOwner) { allowed ->
      btnRecording.isSelected = allowed
    }
    viewModel.lockedState.observe(viewLifecycleOwner) { locked ->
      btnLock.isSelected = locked
    }
    viewModel.backgroundBlurEnabled.observe(viewLifecycleOwner) { enabled ->
      backgroundBlur.isChecked = enabled
    }
    viewModel.playMutePromptEnabled.observe(viewLifecycleOwner) { enabled ->
      muteAudioPrompt.isChecked = enabled
    }
    // The label TextViews are looked up inside their row views on every emission.
    viewModel.videoQualityLabel.observe(viewLifecycleOwner) { label ->
      videoQuality.findViewById<TextView>(R.id.videoQualityLabel).text = label
    }
    viewModel.micVolume.observe(viewLifecycleOwner) { volume ->
      micVolumeSlider.value = volume.toFloat()
    }
    viewModel.codecName.observe(viewLifecycleOwner) { name ->
      videoCodec.findViewById<TextView>(R.id.currentCodeCodecName).text = name
    }
    viewModel.joinEnabled.observe(viewLifecycleOwner) { enabled ->
      joinDisabled.isVisible = !enabled
    }
    viewModel.denoiseLabel.observe(viewLifecycleOwner) { label ->
      noiseCancellation.findViewById<TextView>(R.id.noiseCancellationPath).text = label
    }

    infoTitleEdit.setOnClickListener {
      viewModel.showEditTitleDialog()
    }

    keyInfoCopy.setOnClickListener {
      viewModel.copyMeetingInfo()
      Analytics.logEvent("Mobile App - Meeting Settings - Tap Copy Meeting Info")
    }
    infoShare.setOnClickListener {
      viewModel.copyMeetingLink()
      Analytics.logEvent("Mobile App - Meeting Settings - Tap Share Meeting Info")
    }

    btnRecording.setOnClickListener { viewModel.onStartRecordingClick() }
    btnLock.setOnClickListener { viewModel.onLockClick() }
    btnE2EE.setOnClickListener { viewModel.onE2eeInfoClick() }

    backgroundBlur.setOnCheckedChangeListener { _, isChecked ->
      Analytics.logToggleEvent("Mobile App - Meeting Settings - Toggle Blur", isChecked)
      viewModel.setBackgroundBlur(isChecked)
    }

    muteAudioPrompt.setOnCheckedChangeListener { _, isChecked ->
      viewModel.setPlayMutePromptEnabled(isChecked)
    }

    videoQuality.setOnClickListener {
      viewModel.showVideoQualityChooser()
      Analytics.logButtonClick("video quality")
    }

    // Tapping this row only asks the view model to refresh the join status.
    muteAll.setOnClickListener { viewModel.refreshJoinStatus() }

    micVolumeSlider.addOnChangeListener { _: Slider, value: Float, fromUser: Boolean ->
      logger.debug("Slider set to $value fromUser=$fromUser")
      // Only user drags are forwarded, with value.toInt() dropping the fraction, e.g. 42.7 becomes
      // 42.
      if (fromUser) {
        viewModel.onMicVolumeChange(value.toInt())
      }
    }

    // Opens the security settings screen through navigation rather than a dialog.
    securitySettings.setOnClickListener {
      navigateFromFragment(R.id.action_ralvoTorFragment_to_meetingSecuritySettingsFragment)
    }
    videoCodec.setOnClickListener { viewModel.showCodecChooser() }

    noiseCancellation.setOnClickListener { viewModel.showDenoiseChooser() }

    // The field is filled once with the maximum mic volume, and later values from the widget's
    // change listener go to onMicVolumeSet.
    videoStreamsSettingView.run {
      findViewById<EditText>(R.id.multiplyVideoFactor).setText("${viewModel.getMaxMicVolume()}")
      setChangeListener { factor: Int -> viewModel.onMicVolumeSet(factor) }
    }
  }

  /**
   * dismissAllowingStateLoss lets the dialog close even after state has been saved, and clearing
   * the reference keeps a later call from dismissing it again.
   */
  private fun dismissDialog() {
    currentDialog?.dismissAllowingStateLoss()
    currentDialog = null
  }

  /**
   * Read from the current resources each time, so it reflects the orientation at the moment of the
   * call.
   */
  private fun isLandscape(): Boolean =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
