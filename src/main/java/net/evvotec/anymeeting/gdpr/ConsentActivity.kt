/*
 * Shows a consent screen on which the accept button is usable only while the agreement switch is
 * on. A detailed description is shown only when the launching intent sets the detailed-explanation
 * flag. onCreate builds the view binding first, because every later step reads it. Leaving with
 * Back reports its own result code.
 */
package net.evvotec.anymeeting.gdpr

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.necam.mobilemeetings.R
import app.ui.consent.ActivityRequestConsentBinding
import listeners.CheckedChangeListener
import listeners.ClickListener

class ConsentActivity :
    AppCompatActivity(R.layout.activity_request_consent) {
    private lateinit var binding: ActivityRequestConsentBinding

    override fun onBackPressed() {
        // Result code reported when the screen is left with Back
        setResult(222)
        // setResult must run before super, which finishes the activity and so delivers whatever
        // result is set at that point.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestConsentBinding.inflate(layoutInflater)
        // This replaces the layout that the constructor's layout id set in super.onCreate, so the
        // views in use are the binding's views.
        setContentView(binding.root)
        binding.acceptButton.setOnClickListener(ClickListener(this))
        binding.agreementSwitch.setOnCheckedChangeListener(CheckedChangeListener(binding))
        // The listener reacts only to later changes, so the button's starting state is synced with
        // the switch here.
        binding.acceptButton.isEnabled = binding.agreementSwitch.isChecked == true
        val isDetailed = intent.getBooleanExtra("arg_detailed_explanation", false)
        binding.description.visibility = if (isDetailed) View.VISIBLE else View.GONE
        val description = getString(
            R.string.request_consent_agreement_description,
            getString(R.string.url_license_agreement),
            getString(R.string.url_privacy_policy)
        )
        binding.agreementDescription.text = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
        binding.agreementDescription.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
