/*
 * Keeps the locations data as one string together with its modification date, in a Serializable
 * form.
 */
package org.fendarel.startfx.forex.club.trading.model;

import java.io.Serializable;
import java.util.Date;

public class LocationsData implements Serializable {

    public LocationsData(String locationsString, Date dateModified) {
        this.Locations = locationsString;
        DateModified = dateModified;
    }

    public String Locations;
    public Date DateModified;
}
