package com.peldato.app.model;

/**
* Authentication Type Enum
 */
public enum AuthenticationType
{
	OAUTH2("OAUTH2"),
	LDAP("LDAP"),
	SAML("SAML"),
	CARD("CARD"),
	MATRIX("MATRIX");

	private String text;

	/**
	 * Sets the text
	 *
	 * @param txt a String
	 */
	AuthenticationType(String txt)
	{
		this.text = txt;
	}//end constructor

	/**
	 * fromString
	 *
	 * @param text text
	 * @return the matching AuthenticationType
	 */
	public static AuthenticationType fromString(String text)
	{
		if (text != null)
		{
			// Match ignores case, e.g. "saml" returns SAML.
			for (AuthenticationType aut : AuthenticationType.values())
			{
				if (text.equalsIgnoreCase(aut.text))
				{
					return aut;
				}//end if text matches authentication type
			}//end for each AuthenticationType aut
		}//end if text != null
		// Also reached for null input, so the caller must catch.
		throw new IllegalArgumentException("No constant with text " + text + " found");
	}//end fromString

	/**
	 * getText
	 *
	 * @return a String
	 */
	public String getText()
	{
		return this.text;
	}//end getText
}//end AuthenticationType enum
