/*
 * Holds a case study's title and file name; Question.hasCaseStudy treats a null reference as no
 * case study.
 */
package com.bradebex.vcemobileandroid.examparser;

import java.io.Serializable;

public class CaseStudy implements Serializable {
    private static final long serialVersionUID = 8405529504017781523L;

    private String mTitle;
    private String mFileName;


    private CaseStudy() {
    }


    public String getTitle() {
        return mTitle;
    }

    public String getFileName() {
        return mFileName;
    }
}
