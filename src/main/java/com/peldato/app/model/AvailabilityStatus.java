package com.peldato.app.model;

/**
* Availability Status Enum
 */
public enum AvailabilityStatus
{
	AVAILABLE("AVAILABLE"),
	BOOKED("BOOKED"),
	UNAVAILABLE("UNAVAILABLE");

	private String label;

	/**
	* Sets the Label for Enum AvailabilityStatus
	*
	 * @param label a String
	*/
	AvailabilityStatus(String label)
	{
		this.label = label;
	}//end AvailabilityStatus label constructor

	/**
	 * Gets the AvailabilityStatus if a String equals an enum.label()
	 *
	 * @param s a String to parse
	 *
	 * @return an AvailabilityStatus
	 */
	public static AvailabilityStatus parseString(String s)
	{
		for (AvailabilityStatus as: values())
		{
			// Exact, case-sensitive match; null or unknown input returns null.
			if (s != null && s.equals(as.label()))
				return as;
		}//end for each AvailabilityStatus as
		return null;
	}//end parseString

	/**
	* Gets the label for Enum AvailabilityStatus.
	*
	 * @return the label
	*/
	public String label()
	{
		return label;
	}//end label
}//end AvailabilityStatus enum
