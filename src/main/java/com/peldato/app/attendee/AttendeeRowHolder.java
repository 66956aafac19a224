/*
 * Looks up each view of an attendee row once in the constructor, so an adapter can keep the holder
 * with the row and reuse the references; the package-private fields are read directly by code in
 * this package.
 */
package com.peldato.app.attendee;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldato.app.R;

/**
 * Holds the views of one row_attendee_search row.
 */
public class AttendeeRowHolder
{
  TextView nameView;
  TextView companyView;
  TextView emailView;
  View nameLayout;
  View bottomLine;
  CheckBox checkBox;

  AttendeeRowHolder(View view)
  {
    nameView = (TextView) view.findViewById(R.id.attendee_name);
    companyView = (TextView) view.findViewById(R.id.attendee_company);
    emailView = (TextView) view.findViewById(R.id.attendee_email);
    nameLayout = view.findViewById(R.id.attendee_name_layout);
    bottomLine = view.findViewById(R.id.attendee_bottom_line);
    checkBox = (CheckBox) view.findViewById(R.id.attendee_checkbox);
  }
}
