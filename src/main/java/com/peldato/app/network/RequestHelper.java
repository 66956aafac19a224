/*
 * Declares a helper class with no members.
 */
package com.peldato.app.network;

public class RequestHelper {
}
