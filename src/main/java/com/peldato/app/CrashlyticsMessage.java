package com.peldato.app;

/*
* Exception used to report plain error messages to FirebaseCrashlytics
* */
public class CrashlyticsMessage extends Exception
{
    /**
     * The stack trace is taken where this is constructed, which is the logging call and not the
     * failure.
     */
    public CrashlyticsMessage(String message) { super(message); }
}
