/*
 * Holds one address with its ids, a filled-form count and a modified date, and is Serializable.
 * The six-argument constructor shifts its inputs: houseNumber goes into addressLine1, addressLine1
 * into addressLine2, and city into both city and town. Most setters turn null into "" or ignore
 * it, so the text fields are kept non-null. setAddressSummary builds the display text that
 * toString returns, and compareTo sorts oldest first by modified date.
 */
package com.fendefen.captureit.classes;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormAddress implements Comparable<FormAddress>, Serializable {

    private int id, country, propertyId, filledFormCount;
    private String addressLine1 = "", addressLine2 = "", addressLine3 = "", city = "", town = "",
        postcode = "", uprn = "", addressSummary = "";
    private Date modifiedDate;

    public FormAddress(){

    }

    /**
     * modifiedDate must not be null: replaceFirst would throw NullPointerException, and only
     * ParseException is caught.
     */
    public FormAddress(String houseNumber, String addressLine1, String city, String postCode, String modifiedDate, String uprn){
        this.addressLine1 = houseNumber;
        this.addressLine2 = addressLine1;
        this.city = city;
        this.postcode = postCode;
        this.uprn = uprn;
        this.town = city;
        try {
            // Parsed in the device's default time zone. Text that fails to parse leaves
            // modifiedDate null. The service's seven fraction digits are cut to milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
            // Without the cut, SimpleDateFormat would read all seven digits as milliseconds, so
            // 1234567 would add about twenty minutes. Text with three or fewer fraction digits is
            // left unchanged, and text with no fraction part at all fails to parse.
            this.modifiedDate = sdf.parse(modifiedDate.replaceFirst("(\\.\\d{3})\\d+$", "$1"));
        } catch (ParseException e) {
            e.printStackTrace();
            this.modifiedDate = null;
        }
    }

    public int getFilledFormCount() {
        return filledFormCount;
    }

    public void setFilledFormCount(int filledFormCount) {
        this.filledFormCount = filledFormCount;
    }

    @Override
    public int compareTo(FormAddress another) {
        // Sorts in ascending order, the opposite of DateComparator. modifiedDate is set only by
        // the six-argument constructor, so an object from the empty constructor or a failed parse
        // throws NullPointerException here.
        return this.getModifiedDate().compareTo(another.getModifiedDate());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1 == null ? "" : addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2 == null ? "" : addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public void setAddressLine3(String addressLine3) {
        // Unlike the setters above, null is ignored here and the previous value is kept.
        if(addressLine3 != null)
            this.addressLine3 = addressLine3;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city == null ? "" : city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode == null ? "" : postcode;
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public String getUprn() {
        return uprn;
    }

    public void setUprn(String uprn) {
        // Null is ignored here and the previous uprn is kept.
        if(uprn != null)
            this.uprn = uprn;
    }

    public String getAddressSummary() {
        return addressSummary;
    }

    /**
     * Null or empty input is replaced with line1, line2 and city, each followed by a comma when
     * not empty, then the postcode. Every comma then gets a space, including commas in supplied
     * text. For example, "A", "", "C", "P" gives "A,C,P" and then "A, C, P". This needs the lines
     * and city to be non-null, which the six-argument constructor does not ensure.
     */
    public void setAddressSummary(String addressSummary) {
        if(addressSummary == null || addressSummary.equals("")){
            addressSummary = "";
            if(!addressLine1.equals("")){
                addressSummary = addressSummary + addressLine1 + ",";
            }
            if(!addressLine2.equals("")){
                addressSummary = addressSummary + addressLine2 + ",";
            }
            if(!city.equals("")){
                addressSummary = addressSummary + city + ",";
            }
            addressSummary = addressSummary + postcode;
        }
        this.addressSummary = addressSummary.replace(",", ", ");
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    @Override
    public String toString(){
        // Returns "" until setAddressSummary has run.
        return addressSummary;
    }


}
