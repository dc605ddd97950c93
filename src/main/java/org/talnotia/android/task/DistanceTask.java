package org.talnotia.android.task;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.talnotia.android.holder.DirectionHolder;
import org.talnotia.android.interfaces.OnGetDistance;
import org.talnotia.android.parser.DirectionsJSONParser;

/**
 * Gets a route from the Directions URL and reports the first route's distance in metres with its
 * direction. A failed request or an answer without a route reports 0 and no direction. Nothing is
 * reported once the task is cancelled.
 */
public class DistanceTask extends AsyncTask<String, Void, DirectionHolder> {

    private final String _url;
    private final OnGetDistance _listener;
    private int _distance = 0;

    public DistanceTask(String url, OnGetDistance listener) {
        _url = url;
        _listener = listener;
    }

    @Override
    protected DirectionHolder doInBackground(String... params) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(_url).build()).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            _distance = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
                    .getJSONObject("distance").getInt("value");
            return new DirectionsJSONParser().parse(json);
        } catch (Exception e) {
            e.printStackTrace();
            _distance = 0;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DirectionHolder direction) {
        _listener.showResult(_distance, direction);
    }
}
