/*
 * Defines the app's custom permission name as a string constant.
 */
package com.ralderel.oreo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralderel.oreo.permission.C2D_MESSAGE";
    }
}
