package pt.aldalor.Blue2015.routemaps;

/**
 * This data structure represents a point on the route map.)
 */

public class Point {
	/**
	 * The name of the point.
	 */
	String mName;
	
	/**
	 * The description of the point (to be shown on a pop windown when the point is touched).
	 */
	String mDescription;
	
	/**
	 * The coordinates of the point.
	 */
	double mLatitude, mLongitude;
	
	/**
	 * The url of the image (icon) to be shown for the point..
	 */
	String mIconUrl;
}
