/*
 * Two id strings; the tests treat a null, empty or "0" location id as no location.
 */
package site;

/**
 * The site and location a request is made for. The library's caller hands in its implementation.
 */
public interface SiteLocation {
    String getSiteId();

    String getLocationId();
}
