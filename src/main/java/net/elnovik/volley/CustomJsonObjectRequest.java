/*
 * Builds a Volley JSON request whose headers are the base request's headers plus the user agent
 * and device id maps from HeaderFactory.
 */
package net.elnovik.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import net.elnovik.http.HeaderFactory;

import org.json.JSONObject;

/**
 * A JSON request that carries the app's own user agent and device id headers.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {
    private final Context context;

    public CustomJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // Keeps the application context, so a queued request holds no Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the base headers into a new mutable map first; a HeaderFactory entry replaces a
        // base header of the same name, and the device id map, added last, wins on a shared key.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.putAll(HeaderFactory.createCustomUserAgent(context));
        headers.putAll(HeaderFactory.createCustomUUID(context));
        return headers;
    }
}
