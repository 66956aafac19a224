package com.peldato.app.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import timber.log.Timber;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
* Availability
 */
public class Availability
{
	private IconTypeEnum iconTypeEnum;
	private AvailabilityStatus status;
	private Date timeFrom;
	private Date timeTo;
	private long locationId;
	private Date defaultBookingFrom;
	private Date defaultBookingTo;

	/**
	* Constructor
	*
	* @param jsonObject an Availability JSONObject
	*/
	public Availability(JSONObject jsonObject)
	{
		final String iconType = jsonObject.optString("iconType");
		if (!iconType.isEmpty())
		{
			// An unrecognised icon type leaves the icon null.
			try
			{
				iconTypeEnum = IconTypeEnum.valueOf(iconType);
			} catch (IllegalArgumentException e)
			{
				Timber.e(e);
			}//end catch
		}//end if icon type is not empty

		this.locationId = jsonObject.optLong("locationId");
		// An unrecognised status leaves status null.
		this.status = AvailabilityStatus.parseString(jsonObject.optString("status"));

		// "kk" is hour 1-24, so "24:00:00.000" parses as midnight of the next day; the pattern
		// requires milliseconds, and strings without them fail and leave the field null. The
		// strings carry no zone and are read in the device's default zone.
		final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.UK);
		String date = jsonObject.optString("timeFrom");
		if (!TextUtils.isEmpty(date))
		{
			try
			{
				this.timeFrom = sdf.parse(date);
			} catch (ParseException e)
			{
				Timber.e(e);
			}//end catch
		}//end if date is not empty

		date = jsonObject.optString("timeTo");
		if (!TextUtils.isEmpty(date))
		{
			try
			{
				this.timeTo = sdf.parse(date);
			} catch (ParseException e)
			{
				Timber.e(e);
			}//end catch
		}//end if date is not empty

		date = jsonObject.optString("defaultBookingFrom");
		if (!TextUtils.isEmpty(date))
		{
			try
			{
				this.defaultBookingFrom = sdf.parse(date);
			}
			catch (ParseException e)
			{
				Timber.e(e);
			}//end catch
		}//end if date if not empty

		date = jsonObject.optString("defaultBookingTo");
		if (!TextUtils.isEmpty(date))
		{
			try
			{
				this.defaultBookingTo = sdf.parse(date);
			}
			catch (ParseException e)
			{
				Timber.e(e);
			}//end catch
		}//end date is not empty
	}//end Availability constructor

	/**
	* returns true or false as to whether the object passed is equal to this
	*
	* @param o an Object
	* @return true or false as to whether the object passed is equal to this
	*/
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Availability that = (Availability) o;
		// iconTypeEnum is left out, so objects differing only in icon are equal; hashCode uses the
		// same fields.
		return locationId == that.locationId && status == that.status && Objects.equals(timeFrom, that.timeFrom) && Objects.equals(timeTo, that.timeTo) && Objects.equals(defaultBookingFrom, that.defaultBookingFrom) && Objects.equals(defaultBookingTo, that.defaultBookingTo);
	}//end equals

	/**
	* Gets the DefaultBookingFrom date as object of Date.
	*
	* @return date object
	*/
	public Date getDefaultBookingFrom()
	{
		return defaultBookingFrom;
	}//end getting DefaultBookingFrom date

	/**
	* Gets the DefaultBookingTo date as object of Date.
	*
	* @return date object
	*/
	public Date getDefaultBookingTo()
	{
		return defaultBookingTo;
	}//end getting DefaultBookingTo date

	/**
	* Gets the LocationId related to an Availability object.
	*
	* @return location id value
	*/
	public long getLocationId()
	{
		return locationId;
	}//end getLocationId

	/**
	* Gets the availability status.
	*
	* @return an AvailabilityStatus enum
	*/
	public AvailabilityStatus getStatus()
	{
		return status;
	}//end getStatus

	/**
	* Gets the Time Booking From object as Date.
	*
	* @return date object
	*/
	public Date getTimeFrom()
	{
		return timeFrom;
	}//end getting TimeFrom date

	/**
	* Gets the Time Booking To object as Date.
	*
	* @return date object
	*/
	public Date getTimeTo()
	{
		return timeTo;
	}//end getting TimeTo date

	/**
	* Returns a hashcode of the object status, timeFrom, timeTo, locationId, defaultBookingFrom, defaultBookingTo
	*
	* @return hashcode of the object status, timeFrom, timeTo, locationId, defaultBookingFrom, defaultBookingTo
	*/
	@Override
	public int hashCode()
	{
		return Objects.hash(status, timeFrom, timeTo, locationId, defaultBookingFrom, defaultBookingTo);
	}//end hashCode

	/**
	* setDefaultBookingTo object as Date, only if not already set.
	*
	* @param defaultBookingTo a Date
	*/
	public void setDefaultBookingTo(Date defaultBookingTo)
	{
		// Keeps the parsed value; the argument only fills a value that was missing.
		if (this.defaultBookingTo == null)
			this.defaultBookingTo = defaultBookingTo;
	}//end setDefaultBookingTo

	/**
	* toString representation of an Availability object.
	*
	* @return String representation of an Availability object.
	*/
	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		return String.format("Availability{status=%s, timeFrom=%s, timeTo=%s, locationId=%s, defaultBookingFrom=%s, defaultBookingTo=%s, iconTypeEnum=%s}", status, timeFrom, timeTo, locationId, defaultBookingFrom, defaultBookingTo, iconTypeEnum);
	}//end toString

	/**
	 * Gets the Icon for the Availability object.
	 *
	 *  @return the Icon for the Availability object.
	 */
	public IconTypeEnum getIconTypeEnum()
	{
		return iconTypeEnum;
	}//end getIconTypeEnum

	public enum IconTypeEnum
	{
		BOOKED_BY_YOU,
		AVAILABLE_FOR_BOOKING,
		AVAILABLE_WITHOUT_BOOKING,
		BOOKED_OR_OCCUPIED,
		UNAVAILABLE
	}//end IconTypeEnum enum
}//end Availability object
