package com.peldato.app.login;

/**
 * Holds no members.
 */
public class LoginFailedEvent
{
}//end LoginFailedEvent class
