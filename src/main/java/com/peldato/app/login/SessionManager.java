package com.peldato.app.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldato.app.MatrixApplication;
import com.peldato.app.model.User;

/**
* SessionManager class which implements the singleton pattern.
* With the single instance having a reference to the logged in user and the session cookie.
 */
public class SessionManager
{
	private static volatile SessionManager instance = null;
	private Context context;
	private String cookie;
	private User user;
	private String userName;

	/**
	* default constructor
	 */
	private SessionManager()
	{
		super();
		if (context == null)
		{
			context = MatrixApplication.getInstance();
		}//end if context == null
	}//end constructor

	/**
	* getInstance
	*
	* @return singular instance of SessionManager
	 */
	public static SessionManager getInstance()
	{
		// The unsynchronised null check is a fast path; createInstance rechecks under the class
		// lock so only one instance is made.
		return instance == null ? createInstance() : instance;
	}//end getInstance

	private static synchronized SessionManager createInstance()
	{
		if (instance == null)
		{
			instance = new SessionManager();
		}//end if instance == null
		return instance;
	}//end createInstance

	/**
	* Checks if instance is missing or not
	*
	* @return true if it is; false otherwise
	 */
	public static boolean isInstanceMissing()
	{
		if (instance == null)
		{
			return true;
		}//end if instance is null

		return false;
	}//end isInstanceMissing

	/**
	* getCookie
	*
	* @return cookie value
	 */
	public String getCookie()
	{
		// Falls back to the stored cookie only when the in-memory value is null or empty.
		if (cookie == null || cookie.isEmpty())
		{
			final SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
			cookie = prefs.getString("cookie_data", null);
		}//end if cookie null or if cookie empty
		return cookie;
	}//end getCookie

	/**
	* getUser
	*
	* @return a logged in User
	 */
	public User getUser()
	{
		return user;
	}//end getUser

	/**
	* getUserName
	*
	* @return a logged in user name
	 */
	public String getUserName()
	{
		// Always re-reads from preferences, overriding the field set by setUserName.
		final SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
		userName = prefs.getString("UserName", null);
		return userName;
	}//end getUserName

	/**
	* hasCookie reloads the stored cookie and checks it
	*
	* @return true if a cookie is stored; false otherwise
	 */
	public boolean hasCookie()
	{
		boolean hasCookie = false;
		final SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
		// Overwrites the in-memory cookie with the stored one; an empty stored string still counts
		// as a cookie.
		cookie = prefs.getString("cookie_data", null);
		if (cookie != null)
		{
			hasCookie = true;
		}//end if cookie != null

		return hasCookie;
	}//end hasCookie

	/**
	* setCookie
	*
	* @param sessionCookie session cookie string
	 */
	public void setCookie(String sessionCookie)
	{
		cookie = sessionCookie;
		context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE).edit().putString("cookie_data", cookie).apply();
	}//end setCookie

	/**
	* setUser
	*
	* @param user a User
	 */
	public void setUser(User user)
	{
		this.user = user;
	}//end setUser

	/**
	* setUserName
	*
	* @param userName a user name
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;

		final SharedPreferences prefs = context.getSharedPreferences("MatrixSharedPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("UserName", this.userName);
		editor.apply();
	}//end setUserName

	/**
	* Clears the Session
	 */
	public void clearSession()
	{
		// Only memory is cleared; each caller then removes the stored cookie with
		// AppUtils.clearPreferences, or getCookie and hasCookie would reload it.
		user = null;
		cookie = null;
	}//end clearSession
}//end SessionManager class
