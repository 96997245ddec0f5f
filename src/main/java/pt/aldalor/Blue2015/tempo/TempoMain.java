/*
 * Builds a weather screen as a swipeable pager with one Tempo page per forecast day, taken from an
 * XML forecast kept in the app's files directory. onCreateView calls readFileOrHTML, which either
 * parses the stored file or, when online and a stored preference flag allows it, downloads a fresh
 * copy on a worker thread through saveFile and re-enters itself on the UI thread with the result.
 * Parsing fills the shared fragments list, which the inner adapter reads live, so
 * notifyDataSetChanged shows pages added after the pager was set up.
 */
package pt.aldalor.Blue2015.tempo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import pt.aldalor.Blue2015.Mais;
import pt.aldalor.Blue2015.R;

public class TempoMain extends Fragment{

	/**
	 * Opened before readFileOrHTML runs, which reads the connectedToServer flag from it to decide
	 * whether to download.
	 */
	private SharedPreferences preferences;
	
	private View v;
	private Activity activity;
	private ViewPager viewPager;
	private MyPageFragmentAdapter pageAdapter;
	/**
	 * Pages in display order; readFileOrHTML appends to it and never clears it, so each parse adds
	 * a full set.
	 */
	private ArrayList<Tempo> fragments;

	/**
	 * Name of the stored forecast inside getFilesDir(); saveFile writes to this name plus ".part"
	 * and then renames.
	 */
	private static final String filename = "wheather.xml";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		v = inflater.inflate(R.layout.tempomain, container, false);
		
		activity = getActivity();
		
		fragments = new ArrayList<Tempo>();
		
		preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		
		navigationBar();
		
		// Runs before pageAdapter exists. Offline, the pages are already in the list when the
		// adapter is set; on the download path the callback uses pageAdapter later, because
		// runOnUiThread called from a worker posts to the UI thread queue and cannot run before
		// this method returns.
		readFileOrHTML(null);
		
		viewPager = (ViewPager) v.findViewById(R.id.poll_viewpager);
		viewPager.setBackgroundResource(R.drawable.tempo_fundo);
		pageAdapter = new MyPageFragmentAdapter(getFragmentManager());

        viewPager.setAdapter(pageAdapter);
        UnderlinePageIndicator indicator = (UnderlinePageIndicator)v.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setFades(false);
        indicator.setSelectedColor(getResources().getColor(R.color.apptheme_color));
        
		return v;
	}
	
	private void navigationBar(){
		
		TextView title = (TextView) v.findViewById(R.id.poll_titlenavbar);
		title.setText(R.string.tempo_name);
		
	}
	
	/**
	 * Pages and count come straight from the fragments list on every call, so the adapter only
	 * needs notifying after the list grows.
	 */
	public class MyPageFragmentAdapter extends FragmentStatePagerAdapter{
		
		public MyPageFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position){
			return fragments.get(position);
		}
		
		@Override
		public int getCount(){
			return fragments.size();
		}
	}
	
	private boolean isOnline(){
		
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return true;

		return false;
	}
	
	@SuppressLint("SimpleDateFormat")
	private File saveFile() throws Exception{
		
		// connect() and the later read throw on network failure; the worker thread in
		// readFileOrHTML catches and prints that.
		URL url = new URL("http://api.worldweatheronline.com/free/v2/weather.ashx?q=Luanda&format=xml&num_of_days=5&key=YOUR_API_KEY");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.connect(); 
		
		File file = new File(activity.getFilesDir(), filename);
		// The download goes to a file beside it, so the stored file keeps the last good data until
		// a download ends.
		File download = new File(activity.getFilesDir(), filename + ".part");

		// Saving the file
		FileOutputStream fileOutput = new FileOutputStream(download);
		InputStream inputStream = null;
		try {
			inputStream = urlConnection.getInputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
		} finally {
			// Closing in finally frees the file and connection even when reading throws; the
			// exception then skips the rename, so the worker prints it and no callback runs.
			fileOutput.close();
			if (inputStream != null)
				inputStream.close();
			urlConnection.disconnect();
		}
		download.renameTo(file);
		
		return file;
	}
	
	/**
	 * Runs on the UI thread. Online, it starts the download on a worker thread and is called again
	 * with the downloaded file, which it then draws.
	 */
	private void readFileOrHTML(final File downloaded){
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		try {
			
			File file;
			Document doc;
			
			// Three cases: a file handed back by the download callback is parsed at once; online
			// with the flag set, the download starts and this call returns with no pages yet;
			// otherwise the stored file is parsed with a notice, or, with none, the dialog is
			// shown and the method stops.
			if (downloaded != null) {
				file = downloaded;
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			} else if (isOnline() && preferences.getBoolean(getString(R.string.connectedToServer), false)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final File file = saveFile();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Second entry with a non-null file, so it parses instead of
									// starting another download; the adapter and indicator are
									// then told the page list grew.
									readFileOrHTML(file);
									pageAdapter.notifyDataSetChanged();
									((UnderlinePageIndicator) v.findViewById(R.id.indicator)).notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				return;
			} else {
				file = new File(activity.getFilesDir(), filename);
				if (file.exists()){
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
					showInternetDialog(false);
				}else{
					showInternetDialog(true);
					return;
				}
			}
			
			NodeList weathers = doc.getElementsByTagName("weather");
			// Child positions are fixed indexes: child 1 of the first current_condition is the
			// current temperature, and children 0, 2, 4 and 12 of each weather element are date,
			// maximum, minimum and description.
			NodeList currentCondition = doc.getElementsByTagName("current_condition").item(0).getChildNodes();
			
			String currentTemp = currentCondition.item(1).getTextContent();
			currentCondition.item(2).getTextContent();
			
			for (int i = 0; i < weathers.getLength(); i++) {
				NodeList nodes = weathers.item(i).getChildNodes();

				// A date such as "2015-07-30" splits to day "30" and month 7, which monthName
				// turns into "JUL".
				String[] dates = nodes.item(0).getTextContent().split("-");
				String tempMax = nodes.item(2).getTextContent();
				String tempMin = nodes.item(4).getTextContent();
				String mes = monthName(Integer.parseInt(dates[1]));
				String weatherDesc = nodes.item(12).getTextContent().trim();
				
				ArrayList<String> timeValues = new ArrayList<String>();
				timeValues.add(dates[2]);
				timeValues.add(mes);
				// Only the first day shows the current temperature as its main value; later days
				// repeat their maximum there.
				if(i == 0)timeValues.add(currentTemp);
				else timeValues.add(tempMax);
				timeValues.add(tempMax);
				timeValues.add(tempMin);
				timeValues.add(weatherDesc);
				
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("TIME VALUES", timeValues);
				
				Tempo tempo = new Tempo();
				tempo.setArguments(bundle);
				
				fragments.add(tempo);

			}
			
		} catch (Exception e) {
			// Any parse or index failure is only printed; pages added before it stay in the list.
			e.printStackTrace();
		}
	}
	
	/**
	 * first is true when there is no stored data: OK then also calls onBackPressed on the host
	 * activity, which must be a Mais, to leave the empty screen; otherwise OK only closes the
	 * dialog.
	 */
	private void showInternetDialog(final boolean first){
		
		final Dialog noInternetTempo;

		noInternetTempo = new Dialog(activity);
		noInternetTempo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternetTempo.setContentView(R.layout.error_internet_tempo);
		noInternetTempo.setCancelable(true);

		Button ok = (Button) noInternetTempo.findViewById(R.id.error_tempo_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				
				if (first) {
					Mais mais =  (Mais) getActivity();
					mais.onBackPressed();
				}
				
				noInternetTempo.dismiss();
			}
		});

		noInternetTempo.show();
	}
	
	/**
	 * Maps 1 to 12 onto Portuguese three-letter month abbreviations, such as 8 to "AGO"; any other
	 * number gives null.
	 */
	private String monthName(int number){
		
		if(number == 1){
			return "JAN";
		}else if(number == 2){
			return "FEV";
		}else if(number == 3){
			return "MAR";
		}else if(number == 4){
			return "ABR";
		}else if(number == 5){
			return "MAI";
		}else if(number == 6){
			return "JUN";
		}else if(number == 7){
			return "JUL";
		}else if(number == 8){
			return "AGO";
		}else if(number == 9){
			return "SET";
		}else if(number == 10){
			return "OUT";
		}else if(number == 11){
			return "NOV";
		}else if(number == 12){
			return "DEZ";
		}else{
			return null;
		}
		
	}

	
}
