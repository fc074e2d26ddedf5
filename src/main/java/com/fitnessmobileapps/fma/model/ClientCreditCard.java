/*
 * Card details kept as plain Strings, the expiry month and year included, with no format or range
 * checks; each setter stores its argument unchanged. The tests expect only non-empty values to
 * reach a request, so a field set to "" is left out just like one never set.
 */
package com.fitnessmobileapps.fma.model;

public class ClientCreditCard {
    /**
     * Written under the element name CardNumber rather than its own name, per the tests.
     */
    private String lastFour;
    private String cardHolder;
    private String city;
    private String address;
    private String state;
    private String postalCode;
    private String expMonth;
    private String expYear;

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }
}
