/*
 * Turns a failed request into a status number, an HTTP code and a message for
 * ServerCallback.onError. The VolleyError constructor first picks a status from the error's
 * subclass. When a response body exists, it then overrides status and message based on the HTTP
 * code and on whether the body parses as JSON. The Exception constructor covers results that could
 * not be parsed and always reports status 1.
 */
package com.peldato.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.NotFoundError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class MatrixServerError {

    /**
     * Stays 0 when the error matches none of the checked subclasses and carries no response body.
     */
    private int status = 0;
    private int httpStatusCode = 0;
    private String message = null;
    private Exception cause = null;

    public MatrixServerError(VolleyError error, String tag) {
        Timber.d("error -> %s", error.toString());

        this.cause = error;

        // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested first or
        // it would be reported as 5.
        if(error instanceof NoConnectionError) {
            this.status = 3;
            this.message = "No Connection Error";
        } else if(error instanceof NetworkError) {
            this.status = 5;
            this.message = "Network Error";
        } else if(error instanceof ServerError) {
            this.status = 6;
            this.message = "Unable to connect to the server at this time.";
        } else if(error instanceof NotFoundError) {
            this.status = 9;
            this.message = "Not Found Error";
        } else if(error instanceof AuthFailureError) {
            this.status = 1;
            this.message = "Authentication Failure Error";
        } else if(error instanceof ParseError) {
            this.status = 2;
            this.message = "Parse Error";
        } else if(error instanceof TimeoutError) {
            this.status = 4;
            this.message = "Timeout Error";
        }

        NetworkResponse networkResponse = error.networkResponse;

        // The HTTP code is recorded whenever a response exists; if the body is missing, the
        // subclass-based status and message remain.
        if(networkResponse != null) {
            this.httpStatusCode = networkResponse.statusCode;
            if(networkResponse.data != null) {
                String responseString = new String(error.networkResponse.data);

                try {
                    JSONObject result = new JSONObject(responseString);

                    // A JSON body maps 401/403 to 1, 404 to 9 and any other code to 7. Its message
                    // field becomes the message, or an empty string when the field is absent.
                    if(this.httpStatusCode == 401 || this.httpStatusCode == 403) {
                        status = 1;
                    } else if(this.httpStatusCode == 404) {
                        status = 9;
                    } else
                        status = 7;

                    this.message = result.optString("message");

                } catch(JSONException e) {
                    // A non-JSON body maps other codes to 8 and uses a fixed message; e.g. a 500
                    // HTML page gives status 8 and "...HTTP status code 500".
                    if(this.httpStatusCode == 401 || this.httpStatusCode == 403) {
                        status = 1;
                    } else if(this.httpStatusCode == 404) {
                        status = 9;
                    } else
                        status = 8;

                    if (httpStatusCode == 401 || httpStatusCode == 403) {
                        this.message = "There was an error authenticating this request.";
                    } else {
                        this.message = "The server has returned an error with HTTP status code " + this.httpStatusCode;
                    }
                }
            }
        }

        Timber.d("%s -> %d -> %s", tag, this.httpStatusCode, this.message);
    }

    public MatrixServerError(Exception e, String tag) {
        this.cause = e;

        // Shares status 1 with authentication failures, so status alone doesn't tell the two
        // apart; httpStatusCode stays 0.
        this.status = 1;
        this.message = "Unable to parse server results.";
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    public String getMessage() {
        return this.message;
    }

    public int getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return "MatrixServerError{" +
                "status=" + status +
                ", httpStatusCode=" + httpStatusCode +
                ", message='" + message + '\'' +
                '}';
    }

}
