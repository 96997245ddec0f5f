package pt.aldalor.Blue2015.services;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

/**
 * GET ao servico cuja resposta e um JSONArray; envia o token no header Authorization (Bearer).
 */
public class ArrayRequest extends JsonArrayRequest {

	private String token;

	public ArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String token)
	{
		super(url, listener, errorListener);
		this.token = token;
	}

	@Override
	public Map<String, String> getHeaders()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + token);
		return headers;
	}
}
