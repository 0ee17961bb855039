// A stand-in for Facebook's GraphRequest, written for this app. Only "/me" is answered, from the
// token's own account; anything else gets an error object. Answers arrive on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private final Callback callback;

    /**
     * Parameters and method are ignored here, unlike the Facebook SDK, which sends them with the
     * request.
     */
    public GraphRequest(AccessToken token, String graphPath, Bundle parameters,
                        HttpMethod method, Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        JSONObject json = new JSONObject();
        try {
            if (token == null) {
                json.put("error", "no access token");
            } else if (!"/me".equals(graphPath)) {
                json.put("error", "unsupported path " + graphPath);
            } else {
                json.put("id", token.getUserId());
                json.put("name", token.getName());
                json.put("email", token.getEmail());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
