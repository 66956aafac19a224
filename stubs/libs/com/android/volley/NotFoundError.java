package com.android.volley;

/**
 * Stand-in for the NotFoundError that older Volley releases had and Volley 1.2.1 lacks: an error
 * for a resource the server does not have (HTTP 404). Only the members the app uses.
 */
@SuppressWarnings("serial")
public class NotFoundError extends VolleyError {
    public NotFoundError() {
    }
}
