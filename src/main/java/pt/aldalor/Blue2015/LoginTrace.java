/*
 * Lets the user choose whether their trace is visible and whether they are a participant, and fill
 * five optional profile fields, all read from and written to the "MKMakinas" preferences. onCreate
 * reads the stored choices, builds a BackOfficeRequest whose only non-empty callback is
 * onTokenResponse, and calls setLayout to tick the checkboxes and fill the form. Checkbox clicks
 * keep each yes/no pair exclusive and update traceChoosed and isParticipant. The save button only
 * asks for a token; when it arrives, the choices and fields are sent with putUser and stored
 * locally, and the screen closes, opening Mapa first when it was started with "afterMapa".
 */
package pt.aldalor.Blue2015;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

public class LoginTrace extends Activity {

	private final static int TRACE_VISIBLE = 0;
	private final static int TRACE_VISIBLE_EMAIL = 1;
	private final static int TRACE_NOT_VISIBLE = 2;
	private CheckBox checkYes, checkNo;
	private CheckBox checkSim, checkNao;
	private SharedPreferences preferences;
	/**
	 * Holds one of the TRACE_ constants, or -1 when nothing was stored and no visibility box has
	 * been clicked; -1 blocks both saving and the back key.
	 */
	private int traceChoosed;
	private BackOfficeRequest BO;
	private boolean isParticipant;
	private EditText editSearch;
	/**
	 * True when the launching intent carried "afterMapa"; leaving by save or by back then opens
	 * Mapa.
	 */
	private boolean afterMapa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_trace);

		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		traceChoosed = preferences.getInt("TRACEVISIBLE", -1);
		// Participant status comes from the saved choice or a non-zero "FRONTAL", and that number
		// fills the search field.
		isParticipant = preferences.getBoolean("PARTICIPANTE", false) || preferences.getInt("FRONTAL", 0) != 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			afterMapa = extras.getBoolean("afterMapa");
		} else {
			afterMapa = false;
		}

		setBackbuttonOnNavigationBar();

		// The other callbacks here have empty bodies, so those replies, errors included, leave the
		// screen open and unchanged.
		BO = new BackOfficeRequest(this) {

			@Override
			protected void getUserByEmail(JSONObject jObj) {
			}

			@Override
			protected void getUserOrError(String message) {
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
			protected void onTokenResponse() {

				Log.w("LoginTrace", "" + traceChoosed);
				// The profile is sent first and stored afterwards. saveOptionFields reads the same
				// EditTexts, so both carry the same text. commit writes synchronously, so the
				// values are on disk before the activity finishes.
				BO.putUser(traceChoosed, getOptionFields());

				Editor editor = preferences.edit();
				editor.putInt("TRACEVISIBLE", traceChoosed);
				editor.putBoolean("PARTICIPANTE", isParticipant);
				editor.commit();
				
				saveOptionFields();

				if (afterMapa) {
					// go to mapa activity
					Intent intent = new Intent(LoginTrace.this, Mapa.class);
					startActivity(intent);
					finish();
				
				} else {
					finish();
				}

			}

			@Override
			protected void getANew(ItemNew itemNew) {
			}
		};

		setLayout();

	}

	@Override
	public void onBackPressed() {
		// With no choice made, back is ignored, so the user cannot leave this way without picking
		// a visibility option; the top bar button still can. super.onBackPressed finishes this
		// activity, and Mapa is then started when afterMapa is set.
		if (traceChoosed > -1) {
			super.onBackPressed();
			
			if (afterMapa) {
				// go to mapa activity
				Intent intent = new Intent(this, Mapa.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Reads the five fields in the order function, specialty, hospital, address, phone into keys
	 * X_VARCHAR_1 to X_VARCHAR_5. On a JSONException the trace is printed and whatever was put so
	 * far is returned.
	 */
	private JSONObject getOptionFields() {

		EditText editFuncao;
		EditText editEspecialidade;
		EditText editHospital;
		EditText editMorada;
		EditText editContacto;

		editFuncao = (EditText) findViewById(R.id.form_editefuncao);
		editEspecialidade = (EditText) findViewById(R.id.form_editeEspecialidade);
		editHospital = (EditText) findViewById(R.id.form_editeHospital);
		editMorada = (EditText) findViewById(R.id.form_editemorada);
		editContacto = (EditText) findViewById(R.id.form_editetelefone);

		String fieldFuncao = editFuncao.getText().toString();
		String especialidadeFuncao = editEspecialidade.getText().toString();
		String hospitalFuncao = editHospital.getText().toString();
		String moradaFuncao = editMorada.getText().toString();
		String numberField = editContacto.getText().toString();

		JSONObject optionalFields = new JSONObject();
		try {
			optionalFields.put("X_VARCHAR_1", fieldFuncao);
			optionalFields.put("X_VARCHAR_2", especialidadeFuncao);
			optionalFields.put("X_VARCHAR_3", hospitalFuncao);
			optionalFields.put("X_VARCHAR_4", moradaFuncao);
			optionalFields.put("X_VARCHAR_5", numberField);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return optionalFields;

	}

	/**
	 * Fills the form from the five stored strings. They pass through checkStringAsNull, so a value
	 * never saved, or saved as the text "null", shows as an empty field.
	 */
	private void setOptionFields() {

		EditText editFuncao;
		EditText editEspecialidade;
		EditText editHospital;
		EditText editMorada;
		EditText editContacto;

		editFuncao = (EditText) findViewById(R.id.form_editefuncao);
		editEspecialidade = (EditText) findViewById(R.id.form_editeEspecialidade);
		editHospital = (EditText) findViewById(R.id.form_editeHospital);
		editMorada = (EditText) findViewById(R.id.form_editemorada);
		editContacto = (EditText) findViewById(R.id.form_editetelefone);

		editFuncao.setText(checkStringAsNull(preferences.getString(
				"MYFUNCTION", "")));
		editEspecialidade.setText(checkStringAsNull(preferences.getString(
				"MYSPECIALTY", "")));
		editHospital.setText(checkStringAsNull(preferences.getString(
				"MYHOSPITAL", "")));
		editMorada.setText(checkStringAsNull(preferences
				.getString("MYADRESS", "")));
		editContacto.setText(checkStringAsNull(preferences.getString("MYPHONE",
				"")));

	}
	
	/**
	 * Stores the current form text under the same keys setOptionFields reads, so the next visit
	 * shows what was last submitted.
	 */
	private void saveOptionFields() {

		EditText editFuncao;
		EditText editEspecialidade;
		EditText editHospital;
		EditText editMorada;
		EditText editContacto;

		editFuncao = (EditText) findViewById(R.id.form_editefuncao);
		editEspecialidade = (EditText) findViewById(R.id.form_editeEspecialidade);
		editHospital = (EditText) findViewById(R.id.form_editeHospital);
		editMorada = (EditText) findViewById(R.id.form_editemorada);
		editContacto = (EditText) findViewById(R.id.form_editetelefone);
		
		Editor editor = preferences.edit();

		editor.putString("MYFUNCTION", editFuncao.getText().toString());
		editor.putString("MYSPECIALTY", editEspecialidade.getText().toString());
		editor.putString("MYHOSPITAL", editHospital.getText().toString());
		editor.putString("MYADRESS", editMorada.getText().toString());
		editor.putString("MYPHONE", editContacto.getText().toString());
		
		editor.commit();
	}

	private void setBackbuttonOnNavigationBar() {
		// The top bar button leaves without saving and opens MainActivity, whatever the choice
		// state.
		Button backButtonOnTop = (Button) findViewById(R.id.barraTopButton);
		backButtonOnTop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(LoginTrace.this, MainActivity.class));
			}
		});
	}

	/**
	 * Maps null, "" and the literal text "null" to ""; for example "null" becomes "", while
	 * "Lisboa" is returned unchanged.
	 */
	private String checkStringAsNull(String option) {

		if (option == null) {
			return "";

		} else if (option.equals("null") || option.equals("")) {
			return "";
		}
		return option;
	}

	/**
	 * Routes user clicks on this box to onCheckboxClicked. setChecked calls made from code do not
	 * fire a click listener, so unticking the partner box there does not recurse.
	 */
	private CheckBox getCheckBox(int id) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onCheckboxClicked((CheckBox) view);
			}
		});
		return checkBox;
	}

	private void setLayout() {

		checkYes = getCheckBox(R.id.logintrace_checkyes);
		checkNo = getCheckBox(R.id.logintrace_checkno);

		checkSim = getCheckBox(R.id.logintrace_checksim);
		checkNao = getCheckBox(R.id.logintrace_checknao);

		// Any stored value other than TRACE_VISIBLE, including 1 and 2, ticks "no"; -1 leaves both
		// boxes clear.
		if (traceChoosed > -1) {
			if (traceChoosed == TRACE_VISIBLE) {
				checkYes.setChecked(true);
			} else {
				checkNo.setChecked(true);
			}
		}

		if (isParticipant) {
			checkSim.setChecked(true);
			LinearLayout searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
			searchUserETL.setVisibility(View.VISIBLE);
			editSearch = (EditText) searchUserETL
					.findViewById(R.id.lp_popup_searchName);
			editSearch.setText("" + preferences.getInt("FRONTAL", 0));
		} else {
			checkNao.setChecked(true);
		}

		setOptionFields();

		Button button = (Button) findViewById(R.id.logintrace_savebutton);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.w("LoginTrace", "traceChoosed" + traceChoosed);
				Log.w("LoginTrace", "State sim : " + checkYes.isChecked());
				Log.w("LoginTrace", "State nao : " + checkNo.isChecked());
				// With neither visibility box ticked, a dismissable dialog asks for a choice and
				// nothing is sent.
				if (!(checkYes.isChecked() || checkNo.isChecked())) {
					final Dialog noOption = new Dialog(LoginTrace.this);
					noOption.requestWindowFeature(Window.FEATURE_NO_TITLE);
					noOption.setContentView(R.layout.option_choice);
					noOption.setCancelable(true);
					final Button ok = (Button) noOption
							.findViewById(R.id.Ok_button);
					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							noOption.dismiss();
						}
					});
					noOption.show();
				} else if (traceChoosed > -1) {
					BO.getToken();

				}
			
			}
		});
	}

	// On checkbox click
	private void onCheckboxClicked(CheckBox view) {
		// isChecked already holds the state produced by this click.
		boolean checked = view.isChecked();

		switch (view.getId()) {
		case R.id.logintrace_checkyes:
			if (checked) {
				traceChoosed = TRACE_VISIBLE;
				checkNo.setChecked(false);
			}
			break;
		case R.id.logintrace_checkno:
			if (checked) {
				traceChoosed = TRACE_NOT_VISIBLE;
				checkYes.setChecked(false);
			}
			break;
		// Ticking "sim" shows the numeric search field and prefills it with the stored "FRONTAL"
		// when that is non-zero; unticking only hides the field.
		case R.id.logintrace_checksim:
			if (checked) {
				checkNao.setChecked(false);
				isParticipant = true;
				LinearLayout searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
				searchUserETL.setVisibility(View.VISIBLE);
				editSearch = (EditText) searchUserETL
						.findViewById(R.id.lp_popup_searchName);
				editSearch.setInputType(InputType.TYPE_CLASS_NUMBER);

				if (preferences.getInt("FRONTAL", 0) != 0) {
					Log.w("LoginTrace",
							"valor do meu frontal quando carrego no sou particpante : "
									+ preferences.getInt("FRONTAL", 0));
					editSearch.setText(""+preferences.getInt("FRONTAL", 0));
				}
			} else {

				LinearLayout searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
				searchUserETL.setVisibility(View.GONE);

			}
			break;

		case R.id.logintrace_checknao:
			if (checked) {
				isParticipant = false;
				checkSim.setChecked(false);
				LinearLayout searchUserETL = (LinearLayout) findViewById(R.id.logintrace_searchFrontal);
				searchUserETL.setVisibility(View.GONE);

			}
			break;

		default:
			traceChoosed = TRACE_NOT_VISIBLE;
			break;
		}
	}

	/**
	 * Returns null for empty text or text made only of spaces, since split then yields no parts;
	 * otherwise returns the text without trailing spaces, e.g. "ab cd  " splits into ["ab","cd"]
	 * and comes back as "ab cd". Leading and repeated inner spaces stay, because their empty parts
	 * are rejoined with single spaces.
	 */
	private String checkEditTitle(EditText editText) {

		if (editText.getText() != null) {

			String s = editText.getText().toString();

			if (s != null) {
				String[] ssplit = s.split(" ");
				if (s.equals("") || ssplit.length <= 0) {
					return null;
				} else if (s.contains(" ")) {
					String string = "";
					int max = ssplit.length - 1;
					for (int i = 0; i < max; i++) {
						string += ssplit[i] + " ";
					}
					return string + ssplit[max];
				}
				return s;
			}
		}

		return null;
	}
}
