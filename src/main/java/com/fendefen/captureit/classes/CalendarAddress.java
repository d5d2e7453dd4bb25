package com.fendefen.captureit.classes;

/**
 * The job address and customer contact of a calendar entry (the entry's data.address in the
 * calendar service reply, and one row of the calAddresses table). The field names are the
 * service's JSON keys, so Gson writes it back in the same shape.
 */
public class CalendarAddress
{
	private int userId;
	private int addressID;
	private String addressLine1;
	private String addressLine2;
	/**
	 * 1 = England, matching the CountryType ordinal.
	 */
	private int country;
	private String customerFirstName;
	private String customerLastName;
	private String customerPhone;
	private String email;
	private String postcode;
	private String title;
	private String townOrCity;
	private String uPRN;

	public CalendarAddress(int userId, int addressID, String addressLine1, String addressLine2, int country,
			String customerFirstName, String customerLastName, String customerPhone, String email,
			String postcode, String title, String townOrCity, String uPRN)
	{
		this.userId = userId;
		this.addressID = addressID;
		this.addressLine1 = addressLine1;
		this.addressLine2 = addressLine2;
		this.country = country;
		this.customerFirstName = customerFirstName;
		this.customerLastName = customerLastName;
		this.customerPhone = customerPhone;
		this.email = email;
		this.postcode = postcode;
		this.title = title;
		this.townOrCity = townOrCity;
		this.uPRN = uPRN;
	}

	public int getUserId() {
		return userId;
	}

	public int getAddressID() {
		return addressID;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public int getCountry() {
		return country;
	}

	public String getCustomerFirstName() {
		return customerFirstName;
	}

	public String getCustomerLastName() {
		return customerLastName;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getEmail() {
		return email;
	}

	public String getPostcode() {
		return postcode;
	}

	public String getTitle() {
		return title;
	}

	public String getTownOrCity() {
		return townOrCity;
	}

	public String getuPRN() {
		return uPRN;
	}
}
