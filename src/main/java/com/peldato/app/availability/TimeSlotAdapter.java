/*
 * Feeds a list of time slots into a ListView and builds one row per slot. Each row shows the
 * slot's time and a summary of its first availability: location name and qualifier, end time,
 * duration, capacity, kind icons, and approval or alert badges. Tapping the summary stores the
 * choice in AvailabilitySelection and opens NewBookingActivity. Rows with two or more
 * availabilities show a count of the rest and get an ExpandToggleListener, which expands and
 * collapses them through the list view. Views are reached through a TimeSlotViewHolder kept as the
 * row's tag, so every bind must reset any state a recycled row could carry.
 */
package com.peldato.app.availability;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.booking.NewBookingActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.model.Availability;
import com.peldato.app.model.Category;
import com.peldato.app.model.ConfigSetting;
import com.peldato.app.model.Location;
import com.peldato.app.model.TimeSlot;
import com.peldato.app.network.DataManager;
import com.peldato.app.util.AppUtils;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeSlotAdapter extends BaseAdapter {

    /**
     * The list is stored exactly as passed; getCount and getItem read it on every call.
     */
    private List<TimeSlot> timeSlots;
    /**
     * Looked up in DataManager on each bind to set the token and to word the empty-row message.
     */
    private long categoryId;
    /**
     * HH:mm gives 24-hour text, so an end time of midnight comes out exactly as "00:00", which is
     * the value getView checks for.
     */
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
    /**
     * Package-private so ExpandToggleListener can read colours from its resources.
     */
    Activity activity;

    public TimeSlotAdapter(Activity activity, List<TimeSlot> timeSlots, long categoryId) {

        this.timeSlots = timeSlots;
        this.activity = activity;
        this.categoryId = categoryId;
    }

    /**
     * Returns the span from the booking start to the end as text, or "" when either date is null
     * or the span is under one minute. For example, 09:00 to 10:05 gives 1 h and 5 min, which
     * prints as "1h05"; 09:00 to 11:00 gives "2h"; 09:00 to 09:45 gives "45m". Hours are not
     * capped at 24, so 25 hours prints as "25h".
     */
    public String formatDuration(Date defaultBookingFrom, Date timeTo) {

        String output = "";
        if (defaultBookingFrom != null && timeTo != null) {
            try {
                long durationMillis = timeTo.getTime() - defaultBookingFrom.getTime();
                long diffHours = TimeUnit.MILLISECONDS.toHours(durationMillis);
                long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis)
                        - TimeUnit.HOURS.toMinutes(diffHours);

                if (diffHours > 0) {
                    output = diffHours + "h";
                }

                // Under an hour, the minutes carry an "m" suffix and are zero-padded, as in "07m".
                // After whole hours, the minutes are padded with no suffix.
                if (diffHours <= 0 && diffMinutes > 0) {
                    if (diffMinutes < 10) {
                        output += "0" + diffMinutes + "m";
                    } else {
                        output += diffMinutes + "m";
                    }
                } else if (diffMinutes > 0) {
                    if (diffMinutes < 10) {
                        output += "0" + diffMinutes;
                    } else {
                        output += diffMinutes;
                    }
                }
            } catch (Exception e) {
                Timber.e(e, e.getMessage());
            }
        }
        return output;
    }

    @Override
    public int getCount() {
        return timeSlots.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns null for a null or empty list, and getView returns right away in that case.
        if (timeSlots != null && timeSlots.size() > 0) {
            return timeSlots.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final TimeSlot slot = (TimeSlot) getItem(position);

        if (slot == null) {
            return null;
        }
        TimeSlotViewHolder holder;
        // A new row is inflated and its holder attached as the tag only when no recycled view is
        // offered; a recycled view reuses the holder already in its tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_timeslot, parent, false);
            holder = new TimeSlotViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TimeSlotViewHolder) convertView.getTag();
        }

        holder.timeText.setText(slot.getText());

        // Each branch sets the visibility of every view it touches, because a recycled row may
        // still show the previous slot's layout.
        if (slot.getAvailabilities().size() == 0) {
            holder.emptyView.setVisibility(View.VISIBLE);
            holder.firstAvailability.setVisibility(View.GONE);
            holder.moreNumber.setVisibility(View.GONE);
            holder.moreText.setVisibility(View.GONE);
            holder.moreImage.setVisibility(View.GONE);
            holder.expandingLayout.setVisibility(View.GONE);
            // Removes any children left from an earlier expansion of a recycled row.
            holder.expandingLayout.removeAllViews();
            holder.header.setOnClickListener(null);
        } else if (slot.getAvailabilities().size() == 1) {
            holder.firstAvailability.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.GONE);
            holder.moreNumber.setVisibility(View.GONE);
            holder.moreText.setVisibility(View.GONE);
            holder.moreImage.setVisibility(View.GONE);
            holder.expandingLayout.setVisibility(View.GONE);
            holder.expandingLayout.removeAllViews();
            holder.header.setOnClickListener(null);
        } else {
            holder.firstAvailability.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.GONE);
            holder.moreNumber.setVisibility(View.VISIBLE);
            holder.moreText.setVisibility(View.VISIBLE);
            holder.moreImage.setVisibility(View.VISIBLE);
            holder.moreNumber.setTextColor(activity.getResources().getColor(R.color.white));
            // The count excludes the availability already shown in the summary, so four
            // availabilities show "3".
            holder.moreNumber.setText(String.valueOf((slot.getAvailabilities().size() - 1)));
            holder.moreText.setTextColor(activity.getResources().getColor(R.color.white));
            holder.moreImage.setImageResource(R.drawable.ic_expand_circle_down);

            // A recycled row left expanded is closed here, so the listener's GONE check reads it
            // as collapsed and the next click opens it.
            if (holder.expandingLayout.getVisibility() == View.VISIBLE) {
                holder.expandingLayout.setVisibility(View.GONE);
                holder.expandingLayout.removeAllViews();
            }

            // Only rows with two or more availabilities get a toggle listener; the other branches
            // clear it.
            holder.header.setOnClickListener(new ExpandToggleListener(this, parent, holder, position, slot));
        }

        // Runs on every bind, including empty rows; the category must exist, since its names are
        // read without a null check.
        Category category = DataManager.getInstance().getCategory(categoryId);
        DataManager.getInstance().setToken(category.getNameSingle());

        if(slot.getAvailabilities().size()==0){
            holder.emptyMessage.setText("No "+category.getShortNamePlural().toLowerCase()+" available to book");
        }

        // Fetched once per bind but used only when the first availability's location resolves.
        final ConfigSetting setting = DataManager.getInstance().getConfigSetting("OCCUPANCY_PROVIDER");

        // The first availability fills the summary row and sets its click handler when its
        // location resolves. With a null location the summary row is hidden, so a recycled row
        // shows no text or listener from the slot it showed before.
        if (slot.getAvailabilities().size() > 0) {
            final Availability availability = slot.getAvailabilities().get(0);
            final Location location = DataManager.getInstance().getAvailableLocationById(availability.getLocationId());
            if (location != null) {
                // The listener captures this bind's availability, location and slot, and fills the
                // selection singleton before it starts the activity.
                holder.firstAvailability.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AvailabilitySelection selection = AvailabilitySelection.getInstance();
                        selection.setAvailability(availability);
                        selection.setLocation(location);
                        selection.setTimeSlot(slot);
                        Intent intent = new Intent(activity, NewBookingActivity.class);
                        activity.startActivity(intent);
                    }
                });

                // Occupancy is only shown when a provider is configured and the location is occupied on today's date
                boolean hasOccupancy = false;
                // hasOccupancy is true only when the setting exists with a non-empty key, the
                // location has an occupancy whose status contains "OCCUPIED", and the filter date
                // is set and is today.
                if(setting == null){
                    hasOccupancy = false;
                }else {
                    if (AppUtils.isEmptyOrNull(setting.getKey())){
                        hasOccupancy = false;
                    }else if(location.getOccupancy()!=null &&
                            location.getOccupancy().getStatus().contains("OCCUPIED") &&
                            FilterManager.getInstance().getDate()!=null &&
                            FilterManager.getInstance().isToday(FilterManager.getInstance().getDate())){
                            hasOccupancy = true;
                    }
                }

                // Taken together, the branches show the approval badge whenever approval is
                // required. They show the alert view whenever there is alert text or occupancy,
                // and hide both views otherwise.
                if(location.isApprovalRequired() && AppUtils.isEmptyOrNull(location.getAlert()) && !hasOccupancy){

                    holder.approvalRequired.setVisibility(View.VISIBLE);
                    holder.alertView.setVisibility(View.GONE);

                    // The badge's parent must use FrameLayout params for this cast. The badge sits
                    // bottom-right when it is alone and moves bottom-left when the alert view
                    // shows too.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.approvalRequired.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    holder.approvalRequired.setLayoutParams(layoutParams);

                }else if(location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert()) && !hasOccupancy){

                    holder.approvalRequired.setVisibility(View.VISIBLE);
                    holder.alertView.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.approvalRequired.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    holder.approvalRequired.setLayoutParams(layoutParams);

                }else if(location.isApprovalRequired() && AppUtils.isEmptyOrNull(location.getAlert()) && hasOccupancy){

                    holder.approvalRequired.setVisibility(View.VISIBLE);
                    holder.alertView.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.approvalRequired.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    holder.approvalRequired.setLayoutParams(layoutParams);

                }else if(location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert()) && hasOccupancy){

                    holder.approvalRequired.setVisibility(View.VISIBLE);
                    holder.alertView.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.approvalRequired.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    holder.approvalRequired.setLayoutParams(layoutParams);

                }else if(!location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert()) && !hasOccupancy) {

                    holder.approvalRequired.setVisibility(View.GONE);
                    holder.alertView.setVisibility(View.VISIBLE);

                }else if(!location.isApprovalRequired() && AppUtils.isEmptyOrNull(location.getAlert()) && hasOccupancy){

                    holder.approvalRequired.setVisibility(View.GONE);
                    holder.alertView.setVisibility(View.VISIBLE);

                }else if(!location.isApprovalRequired() && !AppUtils.isEmptyOrNull(location.getAlert()) && hasOccupancy){

                    holder.approvalRequired.setVisibility(View.GONE);
                    holder.alertView.setVisibility(View.VISIBLE);

                }else{
                    holder.approvalRequired.setVisibility(View.GONE);
                    holder.alertView.setVisibility(View.GONE);
                }

                holder.title.setText(location.getName());
                holder.location.setText(location.getLongQualifier());
                String until = timeFormat.format(availability.getTimeTo());
                String availableUntil;

                // An end time formatted as "00:00" is read as midnight, so a slot ending at 17:30
                // reads "Available until 17:30", but one ending at midnight reads "Available for
                // the rest of the day".
                if (until.equals("00:00")) {
                    availableUntil = "Available for the rest of the day";
                } else {
                    availableUntil = "Available until " + until;
                }

                holder.timeView.setText(availableUntil);

                // Measures from the default booking start, not the slot start, so the duration
                // shows what a booking made now would cover.
                String duration = formatDuration(availability.getDefaultBookingFrom(), availability.getTimeTo());
                holder.duration.setText(duration);

                // The capacity colour and both icons depend on the location's kind, through
                // ResourceMapper, which returns resource ids.
                int typeColour = ResourceMapper.getLocationColor(location.getKind());
                holder.capacityView.setTextColor(activity.getResources().getColor(typeColour));
                // A capacity of zero or less shows an em dash.
                if (location.getCapacity() > 0) {
                    holder.capacityView.setText(String.valueOf(location.getCapacity()));
                } else {
                    holder.capacityView.setText("—");
                }
                holder.imageLayout.setBackgroundResource(ResourceMapper.getLocationListIcon(location.getKind()));
                holder.typeImage.setImageResource(ResourceMapper.getParkingOrPeopleIcon(location.getKind()));
            } else {
                holder.firstAvailability.setVisibility(View.GONE);
            }
        }

        // With one availability, a click on the header is queued after layout. Such rows have no
        // toggle listener (cleared above), so the click does nothing.
        if (slot.getAvailabilities().size() == 1) {
            holder.header.post(new Runnable() {
                @Override
                public void run() {
                    holder.header.performClick();
                }
            });
        }
        return convertView;
    }
}
