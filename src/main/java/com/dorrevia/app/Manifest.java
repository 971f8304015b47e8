package com.dorrevia.app;

/**
 * Holds the app's custom permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorrevia.app.permission.C2D_MESSAGE";
    }
}
