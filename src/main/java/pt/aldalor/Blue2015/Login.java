/*
 * Sends a login or a registration to the back office after first getting a token, then records the
 * outcome locally. A button sets the register flag and asks for the token. When the token arrives,
 * onTokenResponse reads the flag and the current field text to choose the request, and
 * getUserOrError receives the result. A null user id shows an error dialog and keeps the screen
 * open. Any other id saves the flags, opens LoginTrace when afterMapa is set, and finishes.
 */
package pt.aldalor.Blue2015;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

/**
 * Logs in (email and password) or registers (name, email and password) with the back office.
 * On success REGISTADO and MYPASSWORD go to the "MKMakinas" preferences; BackOfficeRequest stores
 * the user's id, name and email itself.
 */
public class Login extends Activity {

	/** Same value as in LoginTrace: a new user starts not visible. */
	private final static int TRACE_NOT_VISIBLE = 2;
	private SharedPreferences preferences;
	private BackOfficeRequest BO;
	private EditText editEmail, editPassword, editName;
	/**
	 * Written by send before getToken and read in onTokenResponse, so it always reflects the
	 * button that started the current token request.
	 */
	private boolean register;
	/**
	 * True when the activity was started with the "afterMapa" extra; then a successful login
	 * continues to LoginTrace.
	 */
	private boolean afterMapa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		afterMapa = getIntent().getBooleanExtra("afterMapa", false);

		editEmail = (EditText) findViewById(R.id.login_email);
		editPassword = (EditText) findViewById(R.id.login_password);
		editName = (EditText) findViewById(R.id.login_name);

		// The token comes first; onTokenResponse then sends the login or the register request.
		BO = new BackOfficeRequest(this) {

			@Override
			protected void onTokenResponse() {
				if (register) {
					// The field text is read again here, when the token arrives, and not when the
					// button was pressed.
					BO.postUserByRegister(fieldText(editName), fieldText(editEmail), fieldText(editPassword), TRACE_NOT_VISIBLE);
				} else {
					BO.getUserByLogin(fieldText(editEmail), fieldText(editPassword));
				}
			}

			@Override
			protected void getUserOrError(String userId) {
				// Null is the failure case; the activity stays open so the user can correct the
				// fields and try again.
				if (userId == null) {
					showErrorDialog();
					return;
				}
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("REGISTADO", true);
				editor.putString("MYPASSWORD", fieldText(editPassword));
				// commit writes synchronously, so REGISTADO and MYPASSWORD are stored before the
				// activity finishes.
				editor.commit();

				if (afterMapa) {
					Intent intent = new Intent(Login.this, LoginTrace.class);
					intent.putExtra("afterMapa", true);
					startActivity(intent);
				}
				// Finishes in both branches; with afterMapa, the LoginTrace screen takes this
				// one's place.
				finish();
			}

			// Left empty, like the callbacks below: this screen reacts only to the token and to
			// the user id.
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

		findViewById(R.id.login_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				send(false);
			}
		});

		findViewById(R.id.login_register).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				send(true);
			}
		});
	}

	/**
	 * Email and password are always needed; register also needs the name.
	 */
	private void send(boolean register) {
		// Empty fields stop here with a toast and no request. The check is on length only, so text
		// made of spaces counts as filled.
		if (fieldText(editEmail).length() == 0 || fieldText(editPassword).length() == 0
				|| (register && fieldText(editName).length() == 0)) {
			Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_LONG).show();
			return;
		}
		this.register = register;
		// Only the token is requested here; the login or register call follows in onTokenResponse.
		BO.getToken();
	}

	private String fieldText(EditText editText) {
		return editText.getText().toString();
	}

	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		// Cancelable, so the back key closes the dialog as well as the OK button.
		errorLayout.setCancelable(true);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				errorLayout.dismiss();
			}
		});
		errorLayout.show();
	}
}
