package pt.aldalor.Blue2015.services;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Pede ao servico um token (client credentials do evento). A resposta (JSON com access_token e
 * expires_in) vai em texto para o listener.
 */
public class TokenRequest extends StringRequest {

	public TokenRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
	{
		super(method, url, listener, errorListener);
	}

	@Override
	protected Map<String, String> getParams()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "client_credentials");
		params.put("client_id", BackOfficeRequest.EVENTID);
		return params;
	}
}
