/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package pt.aldalor.Blue2015;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pt.aldalor.Blue2015.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="pt.aldalor.Blue2015.permission.MAPS_RECEIVE";
    }
}
