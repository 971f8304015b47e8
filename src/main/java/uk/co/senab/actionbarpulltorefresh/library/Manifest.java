/*
 * Exposes the same app-scoped C2D_MESSAGE permission string, reachable from this package's
 * namespace.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorrevia.app.permission.C2D_MESSAGE";
    }
}
