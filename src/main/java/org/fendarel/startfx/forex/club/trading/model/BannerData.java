/*
 * Pairs a banner image's raw bytes with its last-modified date, in a Serializable form.
 */
package org.fendarel.startfx.forex.club.trading.model;

import java.io.Serializable;
import java.util.Date;

public final class BannerData implements Serializable {
    public byte[] image;
    public Date lastModifiedDate;

    public BannerData(byte[] image, Date lastModifiedDate) {
        this.image = image;
        this.lastModifiedDate = lastModifiedDate;
    }
}
