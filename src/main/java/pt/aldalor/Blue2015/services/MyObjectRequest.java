package pt.aldalor.Blue2015.services;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Pedido ao servico (GET, POST ou PUT com o body em JSON) cuja resposta e um JSONObject; envia o
 * token no header Authorization (Bearer).
 */
public class MyObjectRequest extends JsonObjectRequest {

	private String token;

	public MyObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String token)
	{
		super(method, url, body, listener, errorListener);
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
