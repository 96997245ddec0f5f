/*
 * Shows one day of a weather forecast as a pager page. The hosting code passes six strings under
 * the argument key "TIME VALUES": day, month, main temperature, maximum, minimum and weather
 * description. onCreateView inflates the layout, sets a fixed location label and hands the list to
 * setTimeValues, which writes the strings into the views and picks an icon; fewer than six entries
 * makes setTimeValues throw.
 */
package pt.aldalor.Blue2015.tempo;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pt.aldalor.Blue2015.R;

public class Tempo extends Fragment{
	
	/**
	 * Root view inflated in onCreateView; setTimeValues finds every widget through it, so it must
	 * be set before that call.
	 */
	private View v;
	private ArrayList<String> values;
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// With no parent container there is no visible view, so it returns null before reading
		// arguments or touching any widget.
		if (container == null) {
			return null;
		}
		
		v = inflater.inflate(R.layout.tempo, container, false);
		activity = getActivity();
		
		// getArguments() is null unless setArguments was called on this instance, so the fragment
		// must be created with its bundle.
		values = getArguments().getStringArrayList("TIME VALUES");
		
		TextView city = (TextView) v.findViewById(R.id.tempo_tabua);
		city.setText(getString(R.string.Location));
		
		setTimeValues();
		
		return v;
	}
	
	private void setNameCity() throws ParseException{
		
		TextView city = (TextView) v.findViewById(R.id.tempo_tabua);
		String datePattern = "yyyy:MM:dd";
		
		Date date = new Date();
		
		if (date.before(new SimpleDateFormat(datePattern).parse("2014:07:31"))
				|| new SimpleDateFormat("MM:dd").format(date).equals("07:30"))
			city.setText("Fafe");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("07:31"))
			city.setText("Lousada");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:01"))
			city.setText("Gondomar");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:02"))
			city.setText("Viana Castelo");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:03"))
			city.setText("Boticas");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:04"))
			city.setText("Alvarenga");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:05"))
			city.setText("Oliveira do Bairro");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:06"))
			city.setText("Viseu");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:07"))
			city.setText("Belmonte");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:08"))
			city.setText("Sabugal");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:09"))
			city.setText("Oleiros");
		else if (new SimpleDateFormat("MM:dd").format(date).equals("08:10"))
			city.setText("Burinhosa");
		else if (date.after(new SimpleDateFormat("yyyy:MM:dd").parse("2014:08:10")))
			city.setText("Lisboa");
	
	}
	
	private void setTimeValues(){
		
		TextView dateDia = (TextView) v.findViewById(R.id.tempoD1dateDia);
		TextView dateMes = (TextView) v.findViewById(R.id.tempoD1dateMes);
		TextView actualTempo = (TextView) v.findViewById(R.id.tempoD1graus);
		TextView actualTempoSimbolo = (TextView) v.findViewById(R.id.tempoD1grausSimbolo);
		TextView maxTempo = (TextView) v.findViewById(R.id.tempoD1maxgraus);
		TextView minTempo = (TextView) v.findViewById(R.id.tempoD1mingraus);
		ImageView icone = (ImageView) v.findViewById(R.id.tempoD1icone);
		// Both fonts are loaded from the app assets on every call; a missing asset path makes
		// createFromAsset throw.
		Typeface light = Typeface.createFromAsset(activity.getAssets(), "Font/CODELIGHT.OTF");
		Typeface bold = Typeface.createFromAsset(activity.getAssets(), "Font/CODEBOLD.OTF");
		
		dateDia.setTypeface(bold);
		dateDia.setText(values.get(0));
		dateMes.setTypeface(light);
		dateMes.setText(values.get(1));
		actualTempo.setTypeface(light);
		actualTempo.setText(values.get(2));
		actualTempoSimbolo.setTypeface(light);
		// A lowercase letter o sits beside the main temperature as a degree mark, while the max
		// and min lines carry the º character in their own text.
		actualTempoSimbolo.setText("o");
		maxTempo.setTypeface(bold);
		// With values 28 and 17 at indexes 3 and 4, the two lines read "max: 28º" and "min: 17º".
		maxTempo.setText("max: "+values.get(3)+"º");
		minTempo.setTypeface(bold);
		minTempo.setText("min: "+values.get(4)+"º");
	
		String weatherDesc = values.get(5);
		Log.w("Tempo", "weatherDesc"+weatherDesc);
		// Matching is exact and case-sensitive: "Light rain" picks the rainy icon, while "light
		// rain" or any unlisted text such as "Mist" falls to the final else and shows the partly
		// cloudy icon.
		if(weatherDesc.equals("Sunny")){
			icone.setImageResource(R.drawable.sunny);
		}else if(weatherDesc.equals("Rainy") 
				|| weatherDesc.equals("Light rain")){
			icone.setImageResource(R.drawable.rainy);
		}else if(weatherDesc.equals("Cloudy") 
				|| weatherDesc.equals("Overcast")){
			icone.setImageResource(R.drawable.cloudy);
		}else if(weatherDesc.equals("Stormy")){
			icone.setImageResource(R.drawable.stormy);
		}else if(weatherDesc.equals("Partly Cloudy")){
			icone.setImageResource(R.drawable.partly_cloudy);
		}else if(weatherDesc.equals("Patchy rain nearby") 
				|| weatherDesc.equals("Light rain shower")
				|| weatherDesc.equals("Patchy light drizzle")
				){
			icone.setImageResource(R.drawable.patchyrainnearby);
		}else{
			icone.setImageResource(R.drawable.partly_cloudy);
		}
        
	}
}
