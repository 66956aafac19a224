package com.peldato.app.model;

/**
 * Result of a booking check: status "SUCCESS", "WARNING", "ERROR" or "", and the server's message.
 */
public class BookingCheck {

    /**
     * Neither field has a default. An unset status or message reads as null, unlike the "" status
     * sent by the server.
     */
    private String status;
    private String message;

    public BookingCheck() {
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BookingCheck{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

}
