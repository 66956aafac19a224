/*
 * Holds a location's current occupancy status, time and message. Location fills it by handing the
 * "occupancy" JSON to Jackson, which needs the no-argument constructor.
 */
package com.peldato.app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationOccupancy
{
    private String status;
    private Date statusTime;
    private String statusMessage;

    public LocationOccupancy()
    {
    }

    public LocationOccupancy(String status, Date statusTime, String statusMessage)
    {
        this.status = status;
        this.statusTime = statusTime;
        this.statusMessage = statusMessage;
    }

    public String getStatus()
    {
        return status;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public Date getStatusTime()
    {
        return statusTime;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    /**
     * Parses with SimpleDateFormat in the device's default time zone. Text after the seconds is
     * ignored by DateFormat.parse, and text that cannot be parsed throws ParseException, leaving
     * the previous value in place.
     */
    public void setStatusTime(String statusTime) throws ParseException
    {
        this.statusTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(statusTime);
    }
}
