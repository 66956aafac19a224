/*
 * Supplies rows for an attendee search list, one per Attendee in the given list, each showing the
 * name, whichever of company and email are present, and a selection checkbox. Checked state is
 * read from and written to the shared AttendeeCache, keyed by person id, so a row shows as checked
 * whenever its person is in the cache, whichever list it appears in. Every checkbox change calls
 * updateAddButton on the context, so the context must be an AttendeeActivity.
 */
package com.peldato.app.attendee;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.peldato.app.R;
import com.peldato.app.model.Attendee;
import com.peldato.app.util.AppUtils;

import java.util.List;

public class AttendeeListAdapter extends BaseAdapter
{
  private Context context;
  private List<Attendee> attendees;
  private int kind;
  private LayoutInflater inflater;

  public AttendeeListAdapter(Context context, List<Attendee> attendees, int kind)
  {
    super();
    this.context = context;
    this.attendees = attendees;
    this.kind = kind;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount()
  {
    return attendees.size();
  }

  @Override
  public Object getItem(int position)
  {
    return attendees.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Ids are list positions, not person ids, so they do not stay with an attendee when a
    // different list is supplied.
    return position;
  }

  @Override
  public int getItemViewType(int position)
  {
    return 0;
  }

  @Override
  public int getViewTypeCount()
  {
    return 1;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    final Attendee attendee = (Attendee) getItem(position);
    AttendeeRowHolder holder;

    // Rows are recycled. A new row is inflated only when none is offered, and its holder is kept
    // in the view tag for reuse.
    if (view == null)
    {

      view = ((Activity) context).getLayoutInflater().inflate(R.layout.row_attendee_search, parent, false);
      holder = new AttendeeRowHolder(view);
      view.setTag(holder);
    }
    else
      holder = (AttendeeRowHolder) view.getTag();

    holder.nameView.setText(attendee.getName());

    boolean hasCompany = attendee.getCompany() != null && !attendee.getCompany().isEmpty();
    boolean hasEmail = attendee.getEmail() != null && !attendee.getEmail().isEmpty();

    // Every branch resets the text, visibility and padding of both detail lines, because a
    // recycled row may still hold another attendee's values. Bottom padding of 15 dp goes under
    // the last visible line: under the company line when only the company is set, under the name
    // when neither is set, and nowhere when the email is shown.
    if (!hasEmail || !hasCompany)
    {
      if (hasEmail)
      {
        holder.companyView.setText(null);
        holder.companyView.setVisibility(View.GONE);
        holder.emailView.setText(attendee.getEmail());
        holder.emailView.setVisibility(View.VISIBLE);
        holder.nameLayout.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
        holder.companyView.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
        holder.emailView.setPadding(AppUtils.dpToPx(15), 0, 0, AppUtils.dpToPx(0));
      }
      else if (hasCompany)
      {
        holder.companyView.setText(attendee.getCompany());
        holder.companyView.setVisibility(View.VISIBLE);
        holder.emailView.setText(null);
        holder.emailView.setVisibility(View.GONE);
        holder.nameLayout.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
        holder.companyView.setPadding(AppUtils.dpToPx(15), 0, 0, AppUtils.dpToPx(15));
        holder.emailView.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
      }
      else
      {
        holder.companyView.setText(null);
        holder.companyView.setVisibility(View.GONE);
        holder.emailView.setText(null);
        holder.emailView.setVisibility(View.GONE);
        holder.nameLayout.setPadding(AppUtils.dpToPx(15), 0, 0, AppUtils.dpToPx(15));
        holder.companyView.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
        holder.emailView.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
      }
    }
    else
    {
      holder.companyView.setText(attendee.getCompany());
      holder.companyView.setVisibility(View.VISIBLE);
      holder.emailView.setText(attendee.getEmail());
      holder.emailView.setVisibility(View.VISIBLE);
      holder.nameLayout.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
      holder.companyView.setPadding(AppUtils.dpToPx(15), 0, 0, 0);
      holder.emailView.setPadding(AppUtils.dpToPx(15), 0, 0, AppUtils.dpToPx(0));
    }

    if (position + 1 == getCount())
    {
      holder.bottomLine.setVisibility(View.GONE);
    }
    else
    {
      holder.bottomLine.setVisibility(View.GONE);
    }

    // The attendee goes in the checkbox tag so the listener reads this row's attendee. On a
    // recycled row, setChecked runs while the listener from the row's earlier use is still
    // attached, and that listener reads the tag set here.
    holder.checkBox.setTag(attendee);
    holder.checkBox.setId(AppUtils.secondHalfToInt(attendee.getPersonId()));
    if (AttendeeCache.getInstance().getAttendees().get(attendee.getPersonId()) != null)
    {
      holder.checkBox.setChecked(true);
    }
    else
      holder.checkBox.setChecked(false);
    // Checking adds the attendee to the cache and unchecking removes it, and each change is
    // followed by a refresh of the activity's ADD count.
    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        AttendeeCache cache = AttendeeCache.getInstance();
        if (isChecked)
        {
          cache.add((Attendee) buttonView.getTag());
          ((AttendeeActivity) context).updateAddButton();
        }
        else
        {
          cache.remove((Attendee) buttonView.getTag());
          ((AttendeeActivity) context).updateAddButton();
        }
      }
    });
    return view;
  }
}
