/*
 * Shows a Google map with three kinds of marks: points of interest read from the local database
 * and image files, other users' last positions fetched from a back office, and a red driving route
 * from the device's location to a fixed point. onCreate builds the map, draws the points and wires
 * the overlay buttons, whose state depends on the stored end date, connectivity and the REGISTADO
 * flag. When online, onResume creates a BackOfficeRequest whose token response asks for friends
 * with coordinates, and each returned friend becomes one marker keyed by username. A one-second
 * timer repeats the token request at the interval stored under TIME_GPS, and onPause stops it.
 * Persisted state lives in the "MKMakinas" shared preferences, where inService also tracks whether
 * the background TraceService was started from this screen.
 */
package pt.aldalor.Blue2015;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.bd.ItemPoint;
import pt.aldalor.Blue2015.routemaps.GMapV2Direction;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

/**
 * The map must exist before friend data arrives, because addNewMarker draws straight onto mMap,
 * and markers must exist too, because addNewMarker ignores friends until startShowTraceUsers has
 * created it.
 */
public class Mapa 
	extends FragmentActivity 
	{
	// Logcat tag
    protected static final String TAG = "MAPA";

    /**
     * Track points read from Prologo.gpx by getCoordinatesGPX; null until that runs, and left null
     * when reading or parsing fails before the list is created.
     */
    private List<LatLng> points;

    // Google Map
    private GoogleMap mMap;

    //Controles de estado 
    private boolean changeMapStyle;

    //Array com o rótulo do ponto e o LatLng respectivo para desnhar na mapa
    private Map<String, Marker> markers;

    //Posição do utilizador
    private LatLng myLocation;

    /**
     * Starts in onCreate as a zero-size box around one point; getCoordinatesGPX replaces it with
     * another zero-size box.
     */
    private LatLngBounds bounds;

    /**
     * Asset used for every friend whose FLAG is not 1.
     */
    private static final String defaultCircle = "Maps/circle_ina.png";
    /**
     * Maps the colour name sent in a friend's COLOUR field to its marker asset, built once when
     * the class loads; a colour that is not a key gives null from get.
     */
    private static final Map<String,String> circles = createCircles();
    //Colors
    //YELLOW, ORANGE, RED, PURPLE, BROWN, GREEN,DARKGREEN, BLUE, DARKBLUE


    //BackOffice Class and info to get friends Info;
    private BackOfficeRequest BO;
    /**
     * Last non-empty friend array from the back office. An empty reply leaves it unchanged, so the
     * previous friends are drawn again.
     */
    private JSONArray friends;

    /**
     * The "MKMakinas" preferences: read for REGISTADO, DATA_FIM, TIME_GPS, MYUSERID and
     * TRACEVISIBLE, and written for inService and FIRSTTIMEMAP.
     */
    private SharedPreferences preferences;

    //Current number of seconds running on the timer, used to uppdate position and marker
    private int countTimer;
    //Timer
    private Timer timerProgressBar;

    // Progress Dialog
    private ProgressDialog progress;

    private boolean polygonVisible;
    /**
     * Mirrors the persisted inService key: true from the moment the trace button starts the
     * service until it is stopped here.
     */
    private boolean inService;
    /**
     * Set once startShowTraceUsers has asked for a token, and cleared in onPause, so each resume
     * makes one immediate token request before the timer takes over.
     */
    private boolean firstTimeOnMap;

    //Intent to save data in trace
    private Intent traceService;
    private BDHelper db;

    /**
     * Nine colour keys, each with its own numbered circle asset; the TreeMap keeps the keys
     * sorted, but only lookups are made.
     */
    private static Map<String, String> createCircles() {
        Map<String, String> maps = new TreeMap<String, String>();
        maps.put("YELLOW", "Maps/circle0.png");
        maps.put("ORANGE", "Maps/circle1.png");
        maps.put("RED", "Maps/circle2.png");
        maps.put("PURPLE", "Maps/circle3.png");
        maps.put("BROWN", "Maps/circle4.png");
        maps.put("GREEN", "Maps/circle5.png");
        maps.put("DARKGREEN", "Maps/circle6.png");
        maps.put("BLUE", "Maps/circle7.png");
        maps.put("DARKBLUE", "Maps/circle8.png");

        return maps;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) 
        {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.mapa);

        // Same preferences file that dateEventPassed reopens, so both read the same keys.
        this.preferences = getSharedPreferences("MKMakinas",Context.MODE_PRIVATE);
        //GoogleMaps
        bounds = new LatLngBounds(new LatLng(39.726451,-7.984666),new LatLng(39.726451,-7.984666));
        
        // Restored so the trace button can show the active drawable after a restart while the
        // service still runs.
        inService = preferences.getBoolean("inService", false);
        traceService = new Intent(this, TraceService.class);
        
    	changeMapStyle = true;
    	firstTimeOnMap = false;
    	
        //Progress Dialog
        progress = new ProgressDialog(this);
        // The user cannot cancel it; it closes on the first location fix in setUpMap, at the end
        // of onResume, or in onPause.
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        progress.setContentView(R.layout.wait);

    	polygonVisible  = preferences.getBoolean("polygonVisible", false);

    	friends = new JSONArray();

        // Keeps the display on while the map is in front, so the live positions stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	//NAVIGATION BAR
        navigationBar();
        
        // Any failure here, such as a null map reaching setUpPointsOfInterest or a stored
        // coordinate that does not parse, is reported through the no-internet dialog, whose
        // buttons finish the activity.
        try 
        	{
            setUpMap();

            setUpPointsOfInterest();
        	} 
        catch (Exception e) {
        	showInternetDialog();
        }
        
        // Runs after setUpMap because it inserts the button overlay into the map fragment's view.
        setLayout();
        }

    /**
     * Counts seconds from zero and repeats the token request. Starting from zero, tick k sees
     * countTimer k-1; with TIME_GPS "15" the match value is 16, reached at tick 17. The restart
     * inside the tick sets countTimer to 0, and the increment that follows makes it 1, so later
     * cycles match after 16 ticks. Because value is taken modulo 60, a TIME_GPS of 59 or more
     * never matches.
     */
    private void startTimer() 
    {
		this.countTimer = 0;
		timerProgressBar = new Timer();
		timerProgressBar.scheduleAtFixedRate(new TimerTask() 
		{
		  @Override
		  public void run() 
		  {
			 runOnUiThread(new Runnable() 
			 {
		         @Override
		         public void run() 
		         {
		         	int value =  countTimer % 60 ;
		         	
		         	Log.w("Mapa","progressBar - " + value);
		         	Log.w("Mapa","value  - " +value);
		         	Log.w("Mapa","countTimer  - " +countTimer);
		         	Log.w("Mapa", "TIME_GPS  - " + preferences.getString("TIME_GPS", "15"));
		         	
		         	// TIME_GPS is stored as a string and parsed again on every tick, so a changed
		         	// setting takes effect on the next tick.
		         	if(value == Integer.parseInt(preferences.getString("TIME_GPS", "15"))+1)
		         	{
		         		// The token response calls getFriendsWithCoordinates, and that reply
		         		// redraws the friend markers.
		         		BO.getToken(); 
		         		if (timerProgressBar != null)
		         			timerProgressBar.cancel();
		         		timerProgressBar=null;
		         		// Replaces this timer with a new one instead of letting the count run on,
		         		// which resets the cycle.
		         		startTimer();
		         	}
		         	countTimer++;
		         	return;
		         }
			});
		  }
		}, 1*1000, 1*1000);
	}

	@Override
    protected void onStart() {super.onStart();}

	/**
	 * Each resume re-reads connectivity and redraws both the friend markers and the points of
	 * interest, because startShowTraceUsers and the clear below wipe the whole map.
	 */
	@Override
    protected void onResume() 
		{
		super.onResume();
		Log.w("Mapa", "estou no onresume");
	    polygonVisible  = preferences.getBoolean("polygonVisible", true);
		
	    if(isOnline())
	    	{
	    	Log.w("Mapa", "estou com net no onresume");
	    	
	    	// Defaults to true, so the tutorial is shown the first time the map is opened while
	    	// online and never again.
	    	boolean firstTimeMap = preferences.getBoolean("FIRSTTIMEMAP", true);

	    	if ( firstTimeMap ){
        		Log.w("FIRSTIMEMAP", "ENTREI PELA PRIMEIRA VEZ");

     	    	// Committed before the dialog is shown, so leaving the screen with the tutorial
     	    	// open still counts as seen.
     	    	Editor editor = preferences.edit();
     	    	editor.putBoolean("FIRSTTIMEMAP", false);
     	    	editor.commit();

     	        final Dialog tutorial = new Dialog(this);
     	        tutorial.requestWindowFeature(Window.FEATURE_NO_TITLE);
     	        tutorial.setContentView(R.layout.tutorial);

     	       TextView endEventDateText = (TextView)tutorial.findViewById(R.id.EndEventDate);
     	   	   // The end date comes from convertDateToString; if DATA_FIM does not parse, that
     	   	   // returns null and the text ends in "null".
     	   	   endEventDateText.setText(endEventDateText.getText() + convertDateToString());
     	   	   
     	        tutorial.setCancelable(true);
     	        tutorial.setOnCancelListener(new OnCancelListener()
     	        		{

     						@Override
     						public void onCancel(DialogInterface arg0) 
     							{
     							tutorial.dismiss();
     							}
        	        		});
     	        tutorial.show();
        		}
	    	
	    	// Clears the map when markers exist, builds a new back-office client and restarts the
	    	// refresh timer.
	    	startShowTraceUsers();
	    	
	    } else 
	    	{
	    	// Without a connection no friends are fetched and no timer starts; the dialog then
	    	// finishes the activity from its buttons.
	    	Log.w("Mapa", "estou sem net");
	    	if(progress!= null) 
	        	{
	            progress.dismiss();
	        	}	    	
	    	
	    	showInternetDialog();
	    	}
		
		// Must run after startShowTraceUsers, which clears the whole map when markers already
		// exist. The map is cleared here too, so the points drawn in onCreate or at an offline
		// resume are not drawn twice.
		if(mMap != null)
			removeMarkers();
		setUpPointsOfInterest();
		
	    // Dismissed even when a location fix has not yet arrived; the fix in setUpMap also
	    // dismisses it and sets the field to null.
	    if(progress!= null) 
        	{
            progress.dismiss();
        	}
		}

	@Override
    protected void onPause() 
    	{
		super.onPause();
		
		if(progress!=null) progress.dismiss();
		// Stops token requests while the screen is hidden; onResume starts a new timer through
		// startShowTraceUsers.
		if(timerProgressBar != null)
			{
			timerProgressBar.cancel();
			timerProgressBar = null;
			}
		
	    // Reset so the next startShowTraceUsers asks for a token at once rather than waiting a
	    // full timer cycle.
	    if(firstTimeOnMap)
	    	{
	    	firstTimeOnMap = false;
	    	}
        }

	@Override
    protected void onDestroy() 
		{
		super.onDestroy();
        }

    /**
     * GoogleMap.clear removes every marker, polyline and shape, so the points of interest and any
     * drawn route go as well.
     */
    private void removeMarkers()
    	{
    	mMap.clear();
    	}

    /**
     * A network that is still connecting already counts as online; no active network means
     * offline.
     */
    private boolean isOnline() 
		{
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) 
	    	return true;
	    return false;
		}
    
    private void navigationBar()
    	{
    	TextView title = (TextView)this.findViewById(R.id.titlenavigationBar);
    	title.setText(R.string.mapa_name);
    	}

    /**
     * Adds the button overlay and sets it up for three cases: event still running and online with
     * the user registered, the same but unregistered, or event ended or offline. Only the map
     * style and circuit buttons work in every case.
     */
    private void setLayout() {
        View layout =Mapa.this.findViewById(R.id.map);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added into the map fragment's view, so the buttons
        // sit on top of the map.
        RelativeLayout view_map_buttons = (RelativeLayout) inflater.inflate(R.layout.mapa_button, null);
        ((ViewGroup) layout).addView(view_map_buttons);

		final Button traceButton = (Button) Mapa.this.findViewById(R.id.buttonTrace);
		if(inService)
			traceButton.setBackgroundResource(R.drawable.bt_coord_act);
		else
			traceButton.setBackgroundResource(R.drawable.bt_coord);
		
		// registar
		Button registerButton = getButton(null, R.id.mapa_button_register);
		// getButton adds a tint while each button is pressed; the register button is looked up on
		// the activity, the others in the overlay.
		Button listPeopleButton = getButton(view_map_buttons, R.id.buttonShowTrace);
		Button followMe = getButton(view_map_buttons, R.id.buttonFollowMe);
		
		final Button mapStyle = getButton(view_map_buttons, R.id.chooseMapStyle);

		// Hidden until the registered branch below shows it.
		traceButton.setVisibility(View.GONE);
		
		if(!dateEventPassed() && isOnline())
			{
			if(preferences.getBoolean("REGISTADO", false))
				{
				listPeopleButton.setVisibility(View.VISIBLE);
				traceButton.setVisibility(View.VISIBLE);
				    
		    	// For registered users the register button becomes a 25 by 25 help icon that
		    	// reopens the tutorial instead of starting a registration.
		    	registerButton.setText("");
			    ViewGroup.LayoutParams params = registerButton.getLayoutParams();
		    	params.width = 25;
		    	params.height = 25;
		    	registerButton.setLayoutParams(params);
		    	registerButton.setBackgroundResource(R.drawable.xml_icon_help);
		    	
		    	registerButton.setOnClickListener(new OnClickListener() 
			    	{
	
					@Override
					public void onClick(View v) 
						{
				    	    final Dialog tutorial = new Dialog(Mapa.this);
				    	    tutorial.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    	    tutorial.setContentView(R.layout.tutorial);

				    	   TextView endEventDateText = (TextView)tutorial.findViewById(R.id.EndEventDate);
				    	   endEventDateText.setText(endEventDateText.getText() + convertDateToString());

				    	    tutorial.setCancelable(true);
				    	    tutorial.show();
				    	    tutorial.setOnCancelListener(new OnCancelListener()
				    		    	{
		
								@Override
								public void onCancel(DialogInterface arg0)
									{
										tutorial.dismiss();
									}
				    		    	});
						}
			    	});
		    
		    	followMe.setOnClickListener(new OnClickListener() 
			    	{
	
					@Override
			    	@SuppressLint("SimpleDateFormat")
					public void onClick(View v) 
					{
						
						// Builds the shared link from today's date as yyyyMMdd followed by that
						// date read as an integer plus MYUSERID; with user id 7, the second part
						// is the date number plus 7. A missing user id counts as 0, so the date
						// then appears twice.
						DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			    		String date = dateFormat.format(Calendar.getInstance().getTime()) ;
			    		int userid = preferences.getInt("MYUSERID",0);
			    		Log.w("Mapa",userid+"");
			    		Log.w("Mapa",date+"");
			    		 String message = getString(R.string.FollowMeDesc)+getString(R.string.FollowMeLink)+date+(Integer.parseInt(date)+userid)+"?event_id="+"2035";
				          Intent shareIntent = new Intent(Intent.ACTION_SEND);
				          shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				          shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				          shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				          shareIntent.setType("message/rfc822");
				          shareIntent.setType("plain/text");
				         // Without an app able to handle the share, the ActivityNotFoundException
				         // is dropped and nothing happens.
				         try {
						        startActivity(Intent.createChooser(shareIntent, getString(R.string.info_mail_chooser)));
						    } catch (ActivityNotFoundException e)
						    	{
						    	}
					}
			    	});
		    
		    	traceButton.setOnClickListener(new OnClickListener() 
			    	{
	
					@Override
					public void onClick(View v) 
						{
						// A TRACEVISIBLE of 2, which is also the default when unset, sends the
						// user to LoginTrace instead of toggling the trace.
						if(preferences.getInt("TRACEVISIBLE",2)!=2)
							{
							if(!inService)
								{
								// Schedules TraceService through AlarmManager, then prompts for
								// GPS if that provider is off; the flag and the drawable switch to
								// active straight away.
								startNotification();
								inService = true;
								checkGPS();
								traceButton.setBackgroundResource(R.drawable.bt_coord_act);
								}
							else
								{
								if(traceService != null)
									stopService(traceService);
								traceButton.setBackgroundResource(R.drawable.bt_coord);
								inService = false;
								}
						
					    	// Saved on every toggle, so onCreate restores the button state and
					    	// showInternetDialog knows whether to offer stopping the service.
					    	Editor editor = preferences.edit();
					    	editor.putBoolean("inService",inService);
					    	editor.commit();
							}
						else
							{
							Intent intent = new Intent(Mapa.this, LoginTrace.class);
				        	Mapa.this.startActivity(intent);
				        	
							Log.w("MAPA", "SHOW POPUP A DIZER QUE TEM QUE PERMITIR TRACE");
							}
						}
			    	});
		    	
				}
			else
				{
				traceButton.setVisibility(View.INVISIBLE);
				listPeopleButton.setVisibility(View.INVISIBLE);
				followMe.setVisibility(View.INVISIBLE);
				// Unregistered users are sent to Login with afterMapa set, and this activity
				// finishes.
				registerButton.setOnClickListener(new OnClickListener() 
					{

					@Override
	            	public void onClick(View v) 
	            		{
	                    Intent intent = new Intent(Mapa.this, Login.class);
	                    intent.putExtra("afterMapa", true);
	                    Mapa.this.startActivity(intent);
	                    finish();
	            		}

					});
				}
			
			listPeopleButton.setOnClickListener(new OnClickListener() 
		    	{

				@Override
				public void onClick(View v) 
					{
					// Replaces the progress field; onPause dismisses it when ListPeople covers
					// this screen, and while it is non-null the next location fix also zooms the
					// camera.
					progress = new ProgressDialog(Mapa.this);
				    progress.setIndeterminate(true);
				    progress.setCancelable(false);
				    progress.show();
				    progress.setContentView(R.layout.wait);
					Intent intent = new Intent(Mapa.this, ListPeople.class);
		        	Mapa.this.startActivity(intent);
					}
		    	});
			} else	{
					// Event ended or no connection: the user buttons are disabled and hidden,
					// though the register button stays visible unless the event has ended.
					traceButton.setEnabled(false);
					traceButton.setVisibility(View.INVISIBLE);
			        registerButton.setEnabled(false);
			        listPeopleButton.setEnabled(false);
			        listPeopleButton.setVisibility(View.INVISIBLE);
			        followMe.setEnabled(false);
			        followMe.setVisibility(View.INVISIBLE);

			        if(dateEventPassed())
			        	{
			        	registerButton.setVisibility(View.INVISIBLE);
				    	// traceService is created in onCreate, so the service is always stopped
				    	// here once the event has ended.
				    	if(traceService != null) 
				        	{
				            stopService(traceService);
				            inService = false;
				        	}
				    	showDatePassedDialog();
			        	}
			    	}

		mapStyle.setOnClickListener(new OnClickListener()
			{
		
				@Override
				public void onClick(View v) 
					{
					// changeMapStyle true means the map is on the normal type. The first click
					// switches to satellite and shows the road drawable, and the next click goes
					// back.
					if(mMap != null && !changeMapStyle)
							{
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							mapStyle.setBackgroundResource(R.drawable.bt_mp_satellite);
							changeMapStyle = true;
							}
						else if(mMap != null)
							{
							mapStyle.setBackgroundResource(R.drawable.bt_mp_road);
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							changeMapStyle=false;
							}
					}
			});
		
		getButton(view_map_buttons, R.id.buttonShowCircuit).setOnClickListener(new OnClickListener()
			{
			@Override
			public void onClick(View arg0) 
				{
				// Zoom 7 centred on the same fixed point that getCoordinatesGPX uses for bounds.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.305645,-7.74805200000003), 7));
				}
			});
    }

    /**
     * Not cancellable, so only the OK button closes it; the activity stays open with its buttons
     * hidden.
     */
    private void showDatePassedDialog() 
    	{
        final Dialog datePassed = new Dialog(this);
        datePassed.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePassed.setContentView(R.layout.end_event);

        TextView msg = (TextView)datePassed.findViewById(R.id.errorMessage);
        msg.setText(msg.getText() + " Data de fim do evento : " + convertDateToString());
        datePassed.setCancelable(false);
        Button ok = (Button) datePassed.findViewById(R.id.end_event_ok);

        ok.setOnClickListener(new OnClickListener() 
        	{
        	@Override
        	public void onClick(View arg0) 
        		{
        		datePassed.dismiss();
        		}
        	});

        datePassed.show();
    	}
    
    /**
     * endDate is midnight at the start of DATA_FIM, and Date.compareTo returns 1 only when now is
     * later, so the event counts as passed from the first moment of the end day. An unparsable
     * DATA_FIM counts as not passed. The default "2020-06-31" is read leniently as the first of
     * July.
     */
    private boolean dateEventPassed() 
    	{
        preferences = getSharedPreferences("MKMakinas",Context.MODE_PRIVATE);
		String data_fim = preferences.getString("DATA_FIM", "2020-06-31");
		Date endDate = null;
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		dateFormat.format(date);

		Log.w("data","Hoje formatado: "+date);
		Log.w("data","Data fim do servidor = "+data_fim);
		try 
			{
			endDate = new SimpleDateFormat("yyyy-MM-dd").parse(data_fim);
			Log.w("data","data_fim formatada= "+endDate);
			Log.w("data",""+date.compareTo(endDate));
			// Date.compareTo only returns -1, 0 or 1, so this is true only when now is strictly
			// after endDate.
			if(date.compareTo(endDate)>=1)
				{
				Log.w("data","maior ou igual a 1");
				return true;
				}
			else
				Log.w("data","igual 0 ou menor");
			} 
		catch (ParseException e) 
			{
			Log.w("data","excepçao apanhada na data");
			e.printStackTrace();
			}
		return false;

    	}

    /**
     * Only when the GPS provider is off: "sim" opens the system location settings and "nao" just
     * closes the dialog; tracing stays switched on either way.
     */
    private void checkGPS() 
		{
		final LocationManager manager;
	    manager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
	    if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER) ) 
	        {
	    	Log.w("GPS", "Vou tentar localizar-te");
	    	final Dialog GPSNotification = new Dialog(this);
	    	GPSNotification.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	GPSNotification.setContentView(R.layout.mapa_gpsdialog);
	    	GPSNotification.setCancelable(false);
	    	
			Button sim =  (Button) GPSNotification.findViewById(R.id.button_gps_sim);
		    sim.setOnClickListener(new OnClickListener() 
			    {
			    @Override
			    public void onClick(View arg0) 
			    	{
			    	GPSNotification.dismiss();
			    	Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    		startActivity(i);
			    	}
				});
			    
		    Button nao =  (Button) GPSNotification.findViewById(R.id.button_gps_no);   
		    nao.setOnClickListener(new OnClickListener() 
			    {
	
				@Override
				public void onClick(View v) 
					{
					GPSNotification.cancel();
					}
			    });
	
		    GPSNotification.show();
		    }
		}

    /**
     * Chooses between two dialogs. While tracing, "yes" also stops TraceService and saves
     * inService as false. Otherwise a non-cancellable dialog offers only OK. Each button finishes
     * the activity.
     */
    private void showInternetDialog() 
		{
		if(inService)
			{
	        final Dialog NoInternet = new Dialog(Mapa.this);
	        NoInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        NoInternet.setContentView(R.layout.error_internet_trace);
	        NoInternet.setCancelable(true);
	        
	        Button sim = (Button) NoInternet.findViewById(R.id.form_yes);
	        sim.setOnClickListener(new OnClickListener() 
		        {
		        @Override
		        public void onClick(View arg0) 
		        	{
		        	inService = false;
			    	Editor editor = preferences.edit();
			    	editor.putBoolean("inService",inService);
			    	editor.commit();
		        	stopService(traceService);
		        	NoInternet.dismiss();
		            finish();
		        	}
		        });
	        
	        Button nao = (Button) NoInternet.findViewById(R.id.form_nao);
	        nao.setOnClickListener(new OnClickListener() 
		        {
		        @Override
		        public void onClick(View arg0) 
		        	{
		        	NoInternet.dismiss();
		            finish();
		        	}
		        });
	
	        NoInternet.show();
			}
		else
			{
	        final Dialog NoInternet = new Dialog(Mapa.this);
	        NoInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        NoInternet.setContentView(R.layout.error_internet);
	        NoInternet.setCancelable(false);
	        Button ok = (Button) NoInternet.findViewById(R.id.error_ok);
	
	        ok.setOnClickListener(new OnClickListener() 
		        {
		        @Override
		        public void onClick(View arg0) 
		        	{
		        	NoInternet.dismiss();
		            finish();
		        	}
		        });
	        NoInternet.show();
			}

		}

    /**
     * A null view looks the id up on the whole activity. The touch listener tints the background
     * while pressed and clears it on release.
     */
    private Button getButton(RelativeLayout view, int id) 
	    {
	    Button button;
	    if(view == null)
	    	button = (Button) findViewById(id);
	    else
	    	button = (Button) view.findViewById(id);

    	button.setOnTouchListener(new OnTouchListener()
    		{
    		public boolean onTouch(View v, MotionEvent event) 
    			{
    	        switch(event.getAction()) 
    	        	{
    	        	case MotionEvent.ACTION_DOWN:
    	        		v.getBackground().setColorFilter(new LightingColorFilter(0xffffffff, 0xff005dff));
    	        		break;
    	        	case MotionEvent.ACTION_UP:
    	        		v.getBackground().clearColorFilter();
    	        		break;
    	        	}
    	        // Returning false leaves the touch unconsumed, so click listeners still fire.
    	        return false;
    			}
    		});
    	return button;
	    }

    /**
     * Call order inside the client: getToken leads to onTokenResponse, which calls
     * getFriendsWithCoordinates, whose reply arrives in getMyFriends. Only that path and
     * onTokenResponse have bodies; the other callbacks are empty.
     */
    private void startShowTraceUsers()
    	{
		if(markers != null)
			removeMarkers();
		markers = new HashMap<String, Marker>();
    	BO = new BackOfficeRequest(Mapa.this)
    		{
			@Override
			protected void onTokenResponse() 
				{
				Log.w("Mapa","onTokenResponse");
				Mapa.this.BO.getFriendsWithCoordinates();
				}

			@Override
			protected void getPublicUsers(JSONArray arrayJSON) 
				{
				}

			@Override
			protected void getUserByEmail(JSONObject object) 
				{
				}

			@Override
			protected void getMyFriends(JSONArray json) 
				{
					// A null reply is treated as an error: no markers change and the progress
					// dialog is closed.
					if(json != null)
						{
			            // An empty array keeps the earlier friends, so the loop below draws them
			            // again from the stored data.
			            if(json.length()>0)
							Mapa.this.friends = json;
	
			            Log.w("Mapa","getMyFriends");
			
				        for (int i = 0; i < Mapa.this.friends.length(); i++) 
					        {
				        	try 
					        	{
				        		// A friend object that cannot be read is skipped, and the loop
				        		// goes on with the rest.
				        		Mapa.this.getPointParse(Mapa.this.friends.getJSONObject(i));
					        	} 
				        	catch (JSONException e)
					        	{
				        		e.printStackTrace();
					        	}
					    	}
						}
					else
						{
						Log.w("Mapa","getMyFriends after error");
					    if(Mapa.this.progress!= null) Mapa.this.progress.dismiss();
						}
				}

			@Override
			protected void getUserOrError(String description) {}

			@Override
			protected void getMyNews(JSONArray json) {}

			@Override
			protected void getANew(ItemNew itemNews) {}

			@Override
			protected void getError() {}
			};

		// The immediate request happens once per resume; after that the timer in startTimer
		// triggers the requests.
		if(!firstTimeOnMap)
	    	{
			this.BO.getToken();
			firstTimeOnMap = true;
	    	}
		startTimer();
    	}

    private void startNotification()
    	{
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        
        // Using the same request code and intent, cancel removes any pending alarm for the
        // service. Time 0 is in the past, so the alarm fires at once.
        PendingIntent pi = PendingIntent.getService(this, 1, traceService, 0);
        am.cancel(pi);
        am.set(AlarmManager.RTC_WAKEUP, 0, pi);
    	}

    private String convertDateToString()
    	{
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	String ret = null;
    	try 
			{
			// Parsing and re-formatting normalises the stored value; the default "2020-06-31", the
			// same as dateEventPassed's, comes out as "2020-07-01". Returns null when DATA_FIM does
			// not parse.
			Date endDate = new SimpleDateFormat("yyyy-MM-dd").parse(this.preferences.getString("DATA_FIM", "2020-06-31"));
			ret = dateFormat.format(endDate);
			} 
    	catch (ParseException e) 
    		{	
    		}
    		return ret;
    	}

    /**
     * Parses LAST_UPDT_TMZ through BO.formatMyDate, formats it back as an hour through
     * BO.formatMyHour for the snippet, and picks the icon from FLAG and COLOUR. Any exception,
     * including a missing field, drops this friend without a marker.
     */
    private void getPointParse(JSONObject jsonobject)
    	{
	    try 
	    	{
	    	Log.i("Mapa", "-------------------------------------------------");
	    	String strdate = jsonobject.getString("LAST_UPDT_TMZ");
	    	Date mDate = null;
	    	
	    	mDate = BO.formatMyDate(strdate);
            long timeinmilis = mDate.getTime();
	    	
	    	Integer flag = jsonobject.getInt("FLAG");
	    	String iconPath;
	    	Log.i("MAPA", "friend.getString(LAST_UPDT_TMZ) - " + jsonobject.getString("LAST_UPDT_TMZ"));
	    	Log.w("Mapa", "flag: " + flag);
			// FLAG 1 selects the coloured circle for the friend's COLOUR; any other value uses the
			// default circle.
			if(flag == 1)
				{
				iconPath = Mapa.circles.get(jsonobject.getString("COLOUR"));
				}
			else 
				iconPath = Mapa.defaultCircle;
			
    		String name = jsonobject.getString("USERNAME");
    		double locationLatitude = jsonobject.getDouble("LATITUDE");
    		double locationLongitude = jsonobject.getDouble("LONGITUDE");
    		Log.w("Mapa", "name: " + name);
    		Log.w("Mapa", "lat: " + locationLatitude);
    		Log.w("Mapa", "lng: " + locationLongitude);

    		String description = BO.formatMyHour(timeinmilis);

    		// Username is the marker key, so a second record with the same name replaces the
    		// first.
    		this.addNewMarker(name, description, iconPath, new LatLng(locationLatitude,locationLongitude));
    		Log.i("Mapa", "-------------------------------------------------");
          } catch (Exception e) {
        	  e.printStackTrace();
          }
    	}

    private void addNewMarker(String username, String description, String iconPath, LatLng latLng)
    	{
    	// Does nothing until startShowTraceUsers has created markers.
    	if(markers != null)
        	{
            // Keeps one marker per username: the old one is taken off both the map and the markers
            // map before the new one is added.
            if(markers.containsKey(username))
            	{
                Marker old = markers.get(username);
                old.remove();
                markers.remove(username);
            	}
            Marker m = mMap.addMarker(new MarkerOptions().position(latLng).snippet(description).icon(BitmapDescriptorFactory.fromAsset(iconPath)).title(username));
            markers.put(username, m);
        	}
    	}

    private void setUpMap() 
    	{
		    if (mMap == null) 
		    	{
		        // getMap can return null when the map is not ready, in which case setup is skipped
		        // and mMap stays null.
		        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		        if (mMap != null)
		        	{
		            mMap.setMyLocationEnabled(true);
		            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		            mMap.setOnCameraChangeListener(new OnCameraChangeListener()
		    	        {
		    	        @Override
		    	        public void onCameraChange(CameraPosition position) 
		    	        	{
		    	        	}
		    	    	});
		            // Each location change stores the position and requests a new route; while
		            // progress is non-null, the fix also zooms to level 10 and closes the dialog,
		            // then sets the field to null so later fixes do not move the camera.
		            mMap.setOnMyLocationChangeListener(new OnMyLocationChangeListener() 
		            	{
		        		public void onMyLocationChange(Location location)
		            		{
		            		myLocation = new LatLng(location.getLatitude(),location.getLongitude());
		            		Log.w("Mapa", "my location on setOnMyLocationChangeListener : "+String.valueOf(myLocation));
		                    // Runs on every fix, so a new background request and polyline are
		                    // added each time.
		                    setUpRouteToLocation();
		            		if(progress!=null)
		            			{
		            			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 10));
		            			progress.dismiss();
		            			progress = null;
		            			}
		            		}
		            	});

		            setUpMyLocationButton();
		        	}
		    	}
		}

    /*
    // Adicionada rota da posiçao ate a prova
     */
    private void setUpRouteToLocation()
    	{
        final GMapV2Direction md = new GMapV2Direction();
        Log.w("Mapa", "my location on setUpRouteToLocation: "+myLocation);

        // Falls back to the map's current location when no fix has been stored.
        if(myLocation == null) 
        	{
        	myLocation = new LatLng(mMap.getMyLocation().getLatitude(),mMap.getMyLocation().getLongitude());
        	}
        
        // The route is fetched off the UI thread, which may not use the network, and drawn back
        // on it.
        new Thread(new Runnable()
        	{
        	@Override
        	public void run()
        		{
		        Document doc = md.getDocument(myLocation,new LatLng(-8.809506444007996,13.227195739746094), "driving");

		        final ArrayList<LatLng> directionPoint = md.getDirection(doc);
		        runOnUiThread(new Runnable()
		        	{
		        	@Override
		        	public void run()
		        		{
				        PolylineOptions rectLine = new PolylineOptions().width(3).color(Color.RED);
				        Log.w("Mapa", "directionPoint size"+directionPoint.size());
				        // Routes of 10000 points or more are not drawn.
				        if(directionPoint.size() < 10000)
				        	{
					        for(int i = 0 ; i < directionPoint.size() ; i++) 
					        	{
					            rectLine.add(directionPoint.get(i));
					        	}
					        mMap.addPolyline(rectLine);
				        	}
		        		}
		        	});
        		}
        	}).start();
    	}

    /*
     * Coloca o botao do myLocation em baixo a esquerda
     */
    private void setUpMyLocationButton() 
    	{
	    View locationButton = ((View) findViewById(1).getParent()).findViewById(2);
	    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();

	    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
	    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

	    Display display = getWindowManager().getDefaultDisplay(); 
	    @SuppressWarnings("deprecation")
		int width = display.getWidth();
	    display.getHeight();
	    // Right margin is the screen width minus the button width minus 10; with a 720-wide screen
	    // and a 100-wide button that is 610, pushing the button to the left edge. The bottom
	    // margin is 15.
	    rlp.setMargins(0, 0, (width - locationButton.getLayoutParams().width) - 10, 15);
    	}

    /**
     * Draws one marker per stored point, with the point's image file from the app files directory
     * as icon when it exists and decodes, and the default marker otherwise.
     */
    private void setUpPointsOfInterest()
		{
	    BDHelper db = new BDHelper(getApplicationContext());
		List<ItemPoint> items = db.getPoints();
		// Closed before drawing; the list is already in memory.
		db.closeDB();

		String path ="";
		Bitmap image = null;

		Log.w("MAPA", "items pontos de interesse size : " + items.size());
		for(int i = 0 ; i < items.size() ; i++)
			{
			ItemPoint item = items.get(i);
			// getImageLink is taken as a file name relative to the app's private files directory.
			File file = new File(this.getFilesDir(),item.getImageLink());
			// each point uses only its own image
			image = null;
			
			if(file.exists())
				{
				path = file.getPath();
				image = BitmapFactory.decodeFile(path);
				}
			Log.w("MAPA", "path: "+path);
			// A file that exists but cannot be decoded gives null and falls back to the default
			// marker.
			if(image != null)
				{
					this.mMap.addMarker(new MarkerOptions()
			            .position(
			            		new LatLng(
			            				Double.parseDouble(item.getLatitude()),
			            				Double.parseDouble(item.getLongitude())
			            			))
			            .title(item.getDescricao())
			            .icon(BitmapDescriptorFactory.fromBitmap(image)));
				}
			else 
					{
					this.mMap.addMarker(new MarkerOptions()
			        .position(
			        		new LatLng(
			        				Double.parseDouble(item.getLatitude()),
			        				Double.parseDouble(item.getLongitude())
			        			))
			        		.title(item.getDescricao()));
					}
			}
		}

    /**
     * Reads every trkpt element of Prologo.gpx from the files directory into points, one LatLng
     * per lat and lon attribute pair. Any failure, such as a missing file or attribute, is printed
     * and points keeps what was built so far.
     */
    private void getCoordinatesGPX()
    	{
    	this.points = null;
		try 
			{
			File gpxFile = new File(this.getFilesDir(),"Prologo.gpx");
			Document dom;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			FileInputStream fis = new FileInputStream(gpxFile);
			dom = builder.parse(fis);

			NodeList items = dom.getDocumentElement().getElementsByTagName("trkpt");
			this.points = new ArrayList<LatLng>();
			for (int j=0; j < items.getLength(); j++) 
				{
				NamedNodeMap attrs = items.item(j).getAttributes();
				this.points.add(new LatLng(Double.parseDouble(attrs.getNamedItem("lat").getTextContent()),Double.parseDouble(attrs.getNamedItem("lon").getTextContent())));
				}
			// Both corners are set to the same fixed point, so bounds is a zero-size box and does
			// not depend on the parsed track.
			double maxlat= 41.305645, maxlon= -7.74805200000003;
			double minlat= 41.305645, minlon= -7.74805200000003;
			this.bounds = new LatLngBounds(new LatLng(minlat,minlon),new LatLng(maxlat,maxlon));
			fis.close();
			} 
		catch (Exception e)
			{
			e.printStackTrace(); 
			}
    	}
	}
