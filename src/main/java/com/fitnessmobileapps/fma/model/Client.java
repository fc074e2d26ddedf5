/*
 * Mutable holder of a client's profile, paired with a map of new values in
 * SoapRequestBuilder.ClientData to build an add-or-update request. Every field starts null, and
 * each setter stores its argument as given with no checks or copies, so a Date or nested object
 * changed later also changes the client. Identity lives in the two SubscriberClientId fields,
 * free-text details in Strings, and the home location and card in nested objects.
 */
package com.fitnessmobileapps.fma.model;

import com.fitnessmobileapps.fma.core.domain.SubscriberClientId;
import java.util.Date;

public class Client {
    /**
     * Written as the request's Client ID; the tests expect an ID entry in the map equal to this
     * value to leave exactly one ID element in the request.
     */
    private SubscriberClientId id;
    /**
     * The tests expect AddNew when there is no client, or when this id is empty and id is unset,
     * and Update when both ids are set, so an empty value counts as missing.
     */
    private SubscriberClientId uniqueId;
    /**
     * The tests expect a new Gender value that differs from this one only in letter case to be
     * left out of the request.
     */
    private String gender;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String addressLine1;
    /**
     * The tests compare this only as a yyyy-MM-dd date, so a time of 13:00 on the matching day
     * still counts as equal and nothing is written.
     */
    private Date birthDate;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String mobilePhone;
    private String emailOptIn;
    private String homePhone;
    private String workPhone;
    private String referredBy;
    private String emergencyContactInfoName;
    private String emergencyContactInfoPhone;
    private String emergencyContactInfoRelationship;
    private String emergencyContactInfoEmail;
    /**
     * Only its id is used: the tests expect a HomeLocation entry equal to the id as text to be
     * dropped, and a different one to be written as a nested ID element.
     */
    private Location homeLocation;
    /**
     * The tests expect a card with values to be written as child elements of ClientCreditCard,
     * while an all-null card leaves the map entry's own text as the content, or nothing when there
     * is no such entry.
     */
    private ClientCreditCard clientCreditCard;

    public SubscriberClientId getId() {
        return id;
    }

    public void setId(SubscriberClientId id) {
        this.id = id;
    }

    public SubscriberClientId getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(SubscriberClientId uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmailOptIn() {
        return emailOptIn;
    }

    public void setEmailOptIn(String emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public String getEmergencyContactInfoName() {
        return emergencyContactInfoName;
    }

    public void setEmergencyContactInfoName(String emergencyContactInfoName) {
        this.emergencyContactInfoName = emergencyContactInfoName;
    }

    public String getEmergencyContactInfoPhone() {
        return emergencyContactInfoPhone;
    }

    public void setEmergencyContactInfoPhone(String emergencyContactInfoPhone) {
        this.emergencyContactInfoPhone = emergencyContactInfoPhone;
    }

    public String getEmergencyContactInfoRelationship() {
        return emergencyContactInfoRelationship;
    }

    public void setEmergencyContactInfoRelationship(String emergencyContactInfoRelationship) {
        this.emergencyContactInfoRelationship = emergencyContactInfoRelationship;
    }

    public String getEmergencyContactInfoEmail() {
        return emergencyContactInfoEmail;
    }

    public void setEmergencyContactInfoEmail(String emergencyContactInfoEmail) {
        this.emergencyContactInfoEmail = emergencyContactInfoEmail;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public ClientCreditCard getClientCreditCard() {
        return clientCreditCard;
    }

    public void setClientCreditCard(ClientCreditCard clientCreditCard) {
        this.clientCreditCard = clientCreditCard;
    }
}
