package com.peldato.app.model;

import timber.log.Timber;

import org.json.JSONObject;

/**
* Authentication Object
 */
public class Authentication
{
	private long id;
	private String servicekey;
	private int ssoProcessVersion;
	private boolean pwdchange;
	private String title;
	private AuthenticationType type;

	/**
	 * Constructor to encapsulate and parse JSONObject for authentication
	 *
	 * @param jsonObject JSON object representing an authentication
	 */
	public Authentication(JSONObject jsonObject)
	{
		id = jsonObject.optLong("id");
		title = jsonObject.optString("title");

		try
		{
			// An unknown or missing "type" is logged and leaves type null, so callers must handle
			// a null getType().
			this.type = AuthenticationType.fromString(jsonObject.optString("type"));
		} catch (Exception e)
		{
			Timber.e(e, "Enum creation error");
		}//end catch
		servicekey = jsonObject.optString("servicekey");
		// optInt returns 0 when the key is missing or not numeric.
		ssoProcessVersion = jsonObject.optInt("ssoProcessVersion");
		pwdchange = jsonObject.optBoolean("pwdchange");
	}//end Authentication constructor

	/**
	 * getId
	 *
	 * @return id long property
	 */
	public long getId()
	{
		return id;
	}//end getId

	/**
	 * getServicekey
	 *
	 * @return a String value
	 */
	public String getServicekey()
	{
		return servicekey;
	}//end getServicekey

	/**
	 * getSsoProcessVersion
	 *
	 * @return an int value
	 */
	public int getSsoProcessVersion()
	{
		return ssoProcessVersion;
	}//end getSsoProcessVersion

	/**
	 * getTitle property
	 *
	 * @return a string value
	 */
	public String getTitle()
	{
		return title;
	}//end getTitle

	/**
	 * getType of Authentication
	 *
	 * @return type of authentication as enum
	 */
	public AuthenticationType getType()
	{
		return type;
	}//end getType

	/**
	 * isPwdchange boolean value
	 *
	 * @return true if pwdchange; false otherwise
	 */
	public boolean isPwdchange()
	{
		return pwdchange;
	}//end isPwdchange

	/**
	 * setId property
	 *
	 * @param id set id long value
	 */
	public void setId(long id)
	{
		this.id = id;
	}//end setId

	/**
	 * setPwdchange boolean
	 *
	 * @param pwdchange a boolean value
	 */
	public void setPwdchange(boolean pwdchange)
	{
		this.pwdchange = pwdchange;
	}//end setPwdchange

	/**
	 * setServicekey
	 *
	 * @param serviceKey string value
	 */
	public void setServicekey(String serviceKey)
	{
		this.servicekey = serviceKey;
	}//end setServicekey

	/**
	 * setSsoProcessVersion
	 *
	 * @param ssoProcessVersion an int value
	 */
	public void setSsoProcessVersion(int ssoProcessVersion)
	{
		this.ssoProcessVersion = ssoProcessVersion;
	}//end setSsoProcessVersion

	/**
	 * setTitle property
	 *
	 * @param title a string value
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}//end setTitle

	/**
	 * setType property
	 *
	 * @param type an enum for authentication type
	 */
	public void setType(AuthenticationType type)
	{
		this.type = type;
	}//end setType
}//end Authentication class
