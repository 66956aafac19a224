package com.peldato.app.login;

/**
 * Holds no members.
 */
public class LoginPlaceholder
{
}//end LoginPlaceholder class
