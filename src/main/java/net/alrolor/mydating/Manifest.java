/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package net.alrolor.mydating;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.alrolor.mydating.permission.C2D_MESSAGE";
    }
}
