/*
 * Inflates the consent screen layout and checks that ten child views are present before exposing
 * the root and four of them as typed references. inflate looks up each view by ID in turn. The
 * first missing view stops the search, and its resource name goes into a NullPointerException. The
 * private constructor receives every view but stores only the root, accept button, both
 * description texts and the switch. The barrier, guidelines, logo and title are checked and then
 * dropped.
 */
package app.ui.consent;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.necam.mobilemeetings.R;

public final class ActivityRequestConsentBinding {
  /**
   * Root of the inflated layout; inflate casts it to ConstraintLayout, so the layout's top view
   * must be one.
   */
  private final ConstraintLayout rootView;

  public final Button acceptButton;

  public final TextView agreementDescription;

  public final SwitchMaterial agreementSwitch;

  public final TextView description;

  private ActivityRequestConsentBinding(ConstraintLayout rootView,
      Button acceptButton, Barrier agreementBottomBarrier,
      TextView agreementDescription, SwitchMaterial agreementSwitch,
      TextView description, Guideline endGuideline, ImageView logo,
      Guideline startGuideline, TextView title,
      Guideline topGuideline) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.agreementDescription = agreementDescription;
    this.agreementSwitch = agreementSwitch;
    this.description = description;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The returned root is not attached to any parent, so the caller must place getRoot() on screen
   * itself.
   */
  public static ActivityRequestConsentBinding inflate(LayoutInflater inflater) {
    // With a null parent and attach set to false, the root is created on its own and gets no
    // layout params from a container.
    View rootView = inflater.inflate(R.layout.activity_request_consent, null, false);
    // id always holds the last ID tried, so after a break it names the view that was missing.
    int id;
    // The labelled block is left either by returning a complete binding or by a break, which skips
    // to the error path below.
    missingId: {
      id = R.id.agreement_accept_button;
      Button acceptButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.agreement_bottom_barrier;
      Barrier agreementBottomBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (agreementBottomBarrier == null) {
        break missingId;
      }

      id = R.id.agreement_description;
      TextView agreementDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (agreementDescription == null) {
        break missingId;
      }

      id = R.id.agreement_switch;
      SwitchMaterial agreementSwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (agreementSwitch == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.end_guideline;
      Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.start_guideline;
      Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top_guideline;
      Guideline topGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (topGuideline == null) {
        break missingId;
      }

      return new ActivityRequestConsentBinding((ConstraintLayout) rootView, acceptButton,
          agreementBottomBarrier, agreementDescription, agreementSwitch, description, endGuideline,
          logo, startGuideline, title, topGuideline);
    }
    // getResourceName turns the numeric id into its resource name for the message; for example, a
    // missing logo gives a name ending in id/logo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
