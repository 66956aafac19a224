/*
 * Shows or creates one attendee, depending on what opened it. onCreate picks the mode once: a
 * non-null "searchText" extra always means the new-visitor form, even if a sticky
 * AttendeeFetchedEvent is waiting; otherwise the sticky event supplies the attendee to display.
 * The form path runs prefill, then submit on save, which posts the visitor through DataManager
 * and, on success, puts the server's reply into the shared AttendeeCache. The view path edits the
 * shared BookingSession directly. Server errors on save appear through showError as a
 * ConfirmDialogFragment.
 */
package com.peldato.app.attendee;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.EditBookingRedirectActivity;
import com.peldato.app.R;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.model.Attendee;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

/**
 * Two modes. Opened with "searchText" it is a form for a new visitor, which is stored on the
 * server and ticked in the attendee picker. Opened after a sticky AttendeeFetchedEvent it shows a
 * booking's attendee and can remove it from the booking (RESULT_OK only then).
 */
public class AttendeeDetailActivity extends EditBookingRedirectActivity
{
  /**
   * Set only in view mode; the form fields and saveButton below are set only in form mode, so each
   * path may touch just its own fields.
   */
  private Attendee attendee;
  private EditText firstNameEdit, lastNameEdit, emailEdit, companyEdit, contactNumberEdit;
  private Button saveButton;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_attendee_detail);
    if (getSupportActionBar() != null)
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    View viewLayout = findViewById(R.id.attendee_detail_view_layout);
    View formLayout = findViewById(R.id.attendee_detail_form_layout);
    String searchText = getIntent().getStringExtra("searchText");
    AttendeeFetchedEvent event = EventBus.getDefault().getStickyEvent(AttendeeFetchedEvent.class);

    if (searchText == null && event != null)
    {
      // Consumed here, so a later open that finds no fresh event falls into the form, left empty,
      // instead of showing this attendee again.
      EventBus.getDefault().removeStickyEvent(event);
      attendee = event.getAttendee();
      setTitle("Attendee");
      viewLayout.setVisibility(View.VISIBLE);
      formLayout.setVisibility(View.GONE);
      showText(R.id.attendee_detail_name, attendee.getName());
      showText(R.id.attendee_detail_company, attendee.getCompany());
      showText(R.id.attendee_detail_email, attendee.getEmail());
      showText(R.id.attendee_detail_phone, attendee.getContactNumber());
      View removeButton = findViewById(R.id.attendee_remove_button);
      // The booking's host cannot be taken off it.
      removeButton.setVisibility(attendee.isHost() ? View.GONE : View.VISIBLE);
      removeButton.setOnClickListener(v -> {
        // Removes by person id, the key BookingSession uses. RESULT_OK lets the opener tell a
        // removal from a plain back, which leaves the result cancelled.
        BookingSession.getInstance().getAttendees().remove(attendee.getPersonId());
        setResult(Activity.RESULT_OK);
        finish();
      });
    }
    else
    {
      setTitle("New visitor");
      viewLayout.setVisibility(View.GONE);
      formLayout.setVisibility(View.VISIBLE);
      firstNameEdit = (EditText) findViewById(R.id.attendee_first_name);
      lastNameEdit = (EditText) findViewById(R.id.attendee_last_name);
      emailEdit = (EditText) findViewById(R.id.attendee_email_edit);
      companyEdit = (EditText) findViewById(R.id.attendee_company_edit);
      contactNumberEdit = (EditText) findViewById(R.id.attendee_contact_number);
      saveButton = (Button) findViewById(R.id.attendee_save_button);
      prefill(searchText);
      saveButton.setOnClickListener(v -> submit());
    }
  }

  /**
   * Puts what was typed in the search into the form: an e-mail address, or a first and last name.
   */
  private void prefill(String searchText)
  {
    if (AppUtils.isEmptyOrNull(searchText))
    {
      return;
    }
    String text = searchText.trim();
    // Any text with an @ goes whole into the e-mail field. Otherwise the split is at the first
    // space: "Mary Ann Lee" gives first name "Mary" and last name "Ann Lee", and "Ann  Lee" gives
    // "Lee" because the rest is trimmed.
    if (text.contains("@"))
    {
      emailEdit.setText(text);
    }
    else if (text.contains(" "))
    {
      firstNameEdit.setText(text.substring(0, text.indexOf(' ')));
      lastNameEdit.setText(text.substring(text.indexOf(' ') + 1).trim());
    }
    else
    {
      firstNameEdit.setText(text);
    }
  }

  private void submit()
  {
    Attendee visitor = new Attendee();
    visitor.setFirstName(firstNameEdit.getText().toString().trim());
    visitor.setLastName(lastNameEdit.getText().toString().trim());
    visitor.setEmail(emailEdit.getText().toString().trim());
    visitor.setCompany(companyEdit.getText().toString().trim());
    visitor.setContactNumber(contactNumberEdit.getText().toString().trim());
    visitor.setVisitor(true);
    visitor.setUser(false);
    visitor.setEnabled(true);

    // Disabled while the request is out, so a second tap cannot submit the same visitor twice;
    // both callbacks enable it again.
    saveButton.setEnabled(false);
    DataManager.getInstance().submitAttendee(visitor, new ServerCallback()
    {
      @Override
      public void onSuccess(Object response)
      {
        saveButton.setEnabled(true);
        // Ticked in the picker, which counts it when it resumes.
        AttendeeCache.getInstance().add((Attendee) response);
        finish();
      }

      @Override
      public void onError(MatrixServerError error)
      {
        saveButton.setEnabled(true);
        showError(error.getMessage());
      }
    });
  }

  private void showError(String message)
  {
    Bundle args = new Bundle();
    args.putString("Title", "Server Error");
    args.putString("Message", message);
    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
    dialog.setArguments(args);
    try
    {
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.add(dialog, "Dialog");
      // commitAllowingStateLoss lets the dialog be added even if the reply arrives after the
      // activity's state was saved; any exception from the transaction is only logged, and no
      // dialog appears.
      ft.commitAllowingStateLoss();
    }
    catch (Exception e)
    {
      Timber.e(e, "Error opening a dialog.");
    }
  }

  private void showText(int id, String text)
  {
    TextView view = (TextView) findViewById(id);
    view.setText(text);
    // An empty or null value hides its row, so an attendee without a company or phone shows no
    // blank lines.
    view.setVisibility(AppUtils.isEmptyOrNull(text) ? View.GONE : View.VISIBLE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // Up behaves like back: no result is set, so the opener sees RESULT_CANCELED.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
