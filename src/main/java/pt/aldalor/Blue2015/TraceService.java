package pt.aldalor.Blue2015;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

/**
 * Started by Mapa's alarm, stopped by Mapa and by Menu's logout. Every TIME_GPS seconds (the
 * "MKMakinas" param, "15" when none) it gets a token and posts the latest position.
 */
public class TraceService extends Service {

	private Handler handler;
	private MyLocationProvider locationProvider;
	private BackOfficeRequest BO;

	private Runnable postPosition = new Runnable() {

		@Override
		public void run() {
			BO.getToken();
			handler.postDelayed(this, getInterval());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		// Needs a Looper: the location callbacks arrive on the main thread.
		locationProvider = new MyLocationProvider(this);

		BO = new BackOfficeRequest(this) {

			@Override
			protected void onTokenResponse() {
				// getMyCoord is null until the first fix.
				LatLng coordinate = locationProvider.getMyCoord();
				Log.w("TraceService", "position: " + coordinate);
				if (coordinate != null) {
					BO.postCoordinate(coordinate);
				}
			}

			@Override
			protected void getUserOrError(String message) {
			}

			@Override
			protected void getUserByEmail(JSONObject jObj) {
			}

			@Override
			protected void getPublicUsers(JSONArray jArray) {
			}

			@Override
			protected void getMyFriends(JSONArray jArray) {
			}

			@Override
			protected void getError() {
			}

			@Override
			protected void getMyNews(JSONArray jArray) {
			}

			@Override
			protected void getANew(ItemNew itemNew) {
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start restarts the period instead of adding a second one.
		handler.removeCallbacks(postPosition);
		handler.postDelayed(postPosition, getInterval());
		return START_STICKY;
	}

	private long getInterval() {
		return Integer.parseInt(getSharedPreferences("MKMakinas", Context.MODE_PRIVATE).getString("TIME_GPS", "15")) * 1000L;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(postPosition);
		locationProvider.removeUpdates();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
