package org.talnotia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.talnotia.R;

/**
 * Shows a marker's title, the address found at the map centre, inside the map's own window frame.
 */
public class CustomInfoWindowsAdapter implements GoogleMap.InfoWindowAdapter {

    private final TextView _view;

    public CustomInfoWindowsAdapter(Context context) {
        _view = (TextView) LayoutInflater.from(context).inflate(R.layout.info_window, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        _view.setText(marker.getTitle());
        return _view;
    }
}
