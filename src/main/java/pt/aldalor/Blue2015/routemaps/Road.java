package pt.aldalor.Blue2015.routemaps;

/**
 * This data structure represents a road to be draw on the route map.
 */

public class Road {
	/**
	 * The name of the road.
	 */
	public String mName;

	/**
	 * A description of the road.
	 */
	public String mDescription;	

	/**
	 * The color of the road.
	 */
	public int mColor;
	
	/**
	 * The width of the road.
	 */
	public int mWidth;

	/**
	 * An array representing the line of the road (an array of points, i.e., an array of [lat, long] values).
	 */
	public double[][] mRoute = new double[0][];
	
	/**
	 * An array of points to be put at some location of the road (like intermediate points on a path to a destination).
	 */
	public Point[] mPoints = new Point[0];
}
