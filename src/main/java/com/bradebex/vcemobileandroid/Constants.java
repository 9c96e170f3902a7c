/*
 * Public static flags that mark the build as the full or lite edition, plus two integer limits
 * grouped for the lite edition.
 */
package com.bradebex.vcemobileandroid;

public final class Constants {

    public static boolean IS_FULL_VERSION = true;

    /**
     * Set once when the class initializes, so a later change to IS_FULL_VERSION leaves this value
     * as it was.
     */
    public static boolean IS_LITE_VERSION = !IS_FULL_VERSION;

    public static final class LiteVersionLimitations {
        public static int MAX_AVAILABLE_QUESTIONS_PER_EXAM = 5;
        public static int MAX_AVAILABLE_EXAMS_FROM_FILE = 3;

    }

}
