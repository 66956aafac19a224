package com.peldato.app.model;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Attendee class object, with JSON conversion to and from the server format.
 */
public class Attendee implements Comparable<Attendee>
{
	private long id;
	private long personId;
	private long organisationId;
	private String firstName;
	private String lastName;
	private String name;
	private String sortName;
	private String kind;
	private String company;
	private String contactNumber;
	private String email;
	private boolean isVisitor;
	private boolean isHost;
	private boolean isUser;
	private boolean isEnabled;
	/**
	 * Set once isVisitor has an explicit value; until then isVisitor() derives it from kind or
	 * isUser.
	 */
	private boolean hasVisitorBooleanBeenSet;

	/**
	 * getAttendeeJson
	*
	 * @return json as org.json.JSONObject
	*/
	public JSONObject getAttendeeJson()
	{
		// Writes only the editable person fields; id, personId, kind, name and isHost are not
		// sent.
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("firstName", firstName);
			jsonObject.put("lastName", lastName);
			jsonObject.put("contactNumber", contactNumber);
			jsonObject.put("email", email);
			jsonObject.put("company", company);
			jsonObject.put("isVisitor", isVisitor());
			jsonObject.put("isUser", isUser);
			jsonObject.put("isEnabled", isEnabled);
		}//end try
		catch (JSONException e)
		{
			Timber.e(e, "Error creating Attendee JSON file.");
		}//end catch
		return jsonObject;
	}//end getAttendeeJson

	/**
	 * getCompany
	*
	 * @return company name
	 */
	public String getCompany()
	{
		return company;
	}//end getCompany

	/**
	 * getContactNumber
	*
	 * @return contact telephone number
	 */
	public String getContactNumber()
	{
		return contactNumber;
	}//end getContactNumber

	/**
	 * getEmail
	*
	 * @return contact email address
	 */
	public String getEmail()
	{
		return email;
	}//end getEmail

	/**
	 * getFirstName
	*
	 * @return first name of attendee
	 */
	public String getFirstName()
	{
		return firstName;
	}//end getFirstName

	/**
	 * getId
	*
	 * @return id
	 */
	public long getId()
	{
		return id;
	}//end getId

	/**
	 * getKind
	*
	 * @return Kind of Person, e.g. INTERNAL
	 */
	public String getKind()
	{
		return kind;
	}//end getKind

	/**
	 * getLastName
	*
	 * @return last name of attendee
	 */
	public String getLastName()
	{
		return lastName;
	}//end getLastName

	/**
	 * getName
	*
	 * @return name of attendee
	 */
	public String getName()
	{
		return name;
	}//end getName

	/**
	 * getPersonId
	*
	 * @return personId
	 */
	public long getPersonId()
	{
		return personId;
	}//end getPersonId

	/**
	 * getSortName
	*
	 * @return name used for sorting
	 */
	public String getSortName()
	{
		return sortName;
	}//end getSortName

	/**
	 * isEnabled
	 *
	 * @return true if enabled; false otherwise
	 */
	public boolean isEnabled()
	{
		return isEnabled;
	}//end isEnabled

	/**
	 * isHost
	 *
	 * @return true if Host; false otherwise
	 */
	public boolean isHost()
	{
		return isHost;
	}//end isHost

	/**
	 * isUser
	 *
	 * @return true if User; false otherwise
	 */
	public boolean isUser()
	{
		return isUser;
	}//end isUser

	/**
	 * isVisitor
	 *
	 * @return true if Visitor; false otherwise
	 */
	public boolean isVisitor()
	{
		if (hasVisitorBooleanBeenSet)
			return isVisitor;
		else
		{
			if (kind != null)
				return !kind.equals("INTERNAL");
			else
				return !isUser;
		}//end else
	}//end isVisitor

	/**
	 * setCompany
	 *
	 * @param company sets the Company
	 */
	public void setCompany(String company)
	{
		this.company = company;
	}//end setCompany

	/**
	 * setContactNumber
	 *
	 * @param contactNumber sets the contact telephone number
	 */
	public void setContactNumber(String contactNumber)
	{
		this.contactNumber = contactNumber;
	}//end setContactNumber

	/**
	 * setEmail
	 *
	 * @param email sets the EMail address
	 */
	public void setEmail(String email)
	{
		this.email = email;
	}//end setEmail

	/**
	 * setEnabled
	 *
	 * @param enabled sets Enabled boolean value
	 */
	public void setEnabled(boolean enabled)
	{
		isEnabled = enabled;
	}//end setEnabled

	/**
	 * setFirstName
	 *
	 * @param firstName sets the first name
	 */
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}//end setFirstName

	/**
	 * setId
	 *
	 * @param id sets the id
	 */
	public void setId(long id)
	{
		this.id = id;
	}//end setId

	/**
	 * setLastName
	 *
	 * @param lastName sets the last name
	 */
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}//end setLastName

	/**
	 * setName
	 *
	 * @param name sets name
	 */
	public void setName(String name)
	{
		this.name = name;
	}//end setName

	/**
	 * setSortName
	 *
	 * @param sortName sets sort name
	 */
	public void setSortName(String sortName)
	{
		this.sortName = sortName;
	}//end setSortName

	/**
	 * setUser
	 *
	 * @param user sets isUser
	 */
	public void setUser(boolean user)
	{
		isUser = user;
	}//end setUser

	/**
	 * setVisitor
	 *
	 * @param visitor sets isVisitor
	 */
	public void setVisitor(boolean visitor)
	{
		this.hasVisitorBooleanBeenSet = true;
		this.isVisitor = visitor;
	}//end setVisitor

	/**
	* Creates a String representation of the Attendee object
	*
	 * @return Attendee object as string.
	*/
	@Override
	public String toString()
	{
		return "Attendee{"
			+ "id=" + id
			+ " personId=" + personId
			+ ", organisationId='" + organisationId + '\''
			+ ", firstName='" + firstName + '\''
			+ ", lastName=" + lastName
			+ ", name=" + name
			+ ", company=" + company
			+ ", contactNumber=" + contactNumber
			+ ", email=" + email
			+ ", isVisitor=" + isVisitor
			+ ", isHost=" + isHost
			+ ", isUser=" + isUser
			+ ", isEnabled=" + isEnabled
			+ '}';
	}//end toString

	/**
	* compareTo the sortName
	*
	* @param attendee an Attendee
	*
	 * @return an int
	*/
	@Override
	public int compareTo(Attendee attendee)
	{
		// Throws NullPointerException if either sortName is null; no constructor sets it.
		return sortName.compareToIgnoreCase(attendee.getSortName());
	}//end compareTo

	public Attendee()
	{
	}//end constructor

	/**
	* Constructor to encapsulate Attendee from User
	*
	 * @param user an Attendee from base User class
	*/
	public Attendee(User user)
	{
		this.id = user.getId();
		// personId is taken from the user's id, so both fields hold the same value.
		this.personId = user.getId();
		this.firstName = user.getFirstName();
		this.lastName = user.getLastName();
		this.name = user.getName();
		this.contactNumber = user.getContactNumber();
		this.email = user.getEmail();
		this.isUser = true;
		this.isEnabled = true;
		this.isHost = true;
	}//end constructorUser

	/**
	* Constructor to encapsulate Attendee from a JSONObject holding a nested "person" object
	*
	* @param jsonObject JSONObject for Attendee
	* @param checkJsonObjectOnly not used
	*/
	public Attendee(JSONObject jsonObject, boolean checkJsonObjectOnly)
	{
		this.id = jsonObject.optLong("id");
		this.personId = jsonObject.optLong("personId");
		this.name = jsonObject.optString("name");
		this.email = jsonObject.optString("email");
		this.isVisitor = jsonObject.optBoolean("isVisitor");
		this.hasVisitorBooleanBeenSet = true;

		final JSONObject person = jsonObject.optJSONObject("person");
		// Throws NullPointerException when the "person" object is absent; missing fields inside it
		// become "" or false.
		this.firstName = person.optString("firstName");
		this.lastName = person.optString("lastName");
		this.kind = person.optString("kind");
		this.contactNumber = person.optString("contactNumber");
		this.company = person.optString("company");
		this.isUser = person.optBoolean("isUser");
		this.isEnabled = person.optBoolean("isEnabled");
	}//end Attendee constructor

	/**
	* Constructor to encapsulate Attendees
	*
	 * @param jsonObject an Attendee JSONObject
	*/
	public Attendee(JSONObject jsonObject)
	{
		// In this format "id" is the person id; the attendee id stays 0 and isVisitor is left to
		// be derived.
		this.personId = jsonObject.optLong("id");
		this.organisationId = jsonObject.optLong("organisationId");
		this.firstName = jsonObject.optString("firstName");
		this.lastName = jsonObject.optString("lastName");
		this.name = jsonObject.optString("name");
		this.kind = jsonObject.optString("kind");
		this.contactNumber = jsonObject.optString("contactNumber");
		this.company = jsonObject.optString("company");
		this.email = jsonObject.optString("email");
		this.isUser = jsonObject.optBoolean("isUser");
		this.isEnabled = jsonObject.optBoolean("isEnabled");
	}//end Attendee constructor

	/**
	* Constructor to encapsulate Attendees
	*
	 * @param user a BookingUser
	*/
	public Attendee(BookingUser user)
	{
		this.id = user.getId();
		// Same id is used for attendee and person, as in the User constructor.
		this.personId = user.getId();
		this.name = user.getName();
		this.email = user.getEmail();
		this.isUser = true;
		this.isHost = true;
		this.isEnabled = true;
	}//end constructorBookingUser
}//end Attendee class
