/*
 * Holds the app's Maps receive permission name as a constant.
 */
package com.jalvavex.arguido;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.jalvavex.arguido.permission.MAPS_RECEIVE";
    }
}
