/*
 * Holds one exhibit's title and file name; Question keeps a list of these, and hasExhibits needs
 * that list to be non-null.
 */
package com.bradebex.vcemobileandroid.examparser;

import java.io.Serializable;

public class Exhibit implements Serializable {
    private static final long serialVersionUID = -4256652300785043770L;

    private String mFileName;
    private String mTitle;


    private Exhibit() {
    }


    public String getTitle() {
        return mTitle;
    }

    public String getFileName() {
        return mFileName;
    }
}
