/*
 * Holds only a boxed id, so an unset location reads as null.
 */
package com.fitnessmobileapps.fma.model;

public class Location {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
