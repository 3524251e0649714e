package org.solnera.core;

/** The plot (data) rectangle of an {@link Area}; holds the appearance of the area's title text. */
public class Plot {
    /**
     * One instance per Plot; getAppearance hands it out for changes in place.
     */
    private final Appearance mAppearance = new Appearance();

    public Appearance getAppearance() {
        return mAppearance;
    }
}
