/*
 * Feeds the scan list from the ArrayList it was given, holding the same list rather than a copy.
 * Changes to that list show up once the list view redraws, for example after notifyDataSetChanged.
 * Each row shows the sensor's name and a connected or not-connected label.
 */
package com.norretro.sensor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norretro.skylabpro.R;

import java.util.ArrayList;

/**
 * Rows of the scan screen's list: each expected sensor and whether it is connected.
 */
public class SensorNameAdapter extends BaseAdapter {
    private final ArrayList<SensorScanInfo> scanInfos;
    private final Context context;

    public SensorNameAdapter(ArrayList<SensorScanInfo> scanInfos, Context context) {
        this.scanInfos = scanInfos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return scanInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return scanInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only stay stable while the list order does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands back a recycled row when it has one, so the layout is inflated only for
        // new rows, with attachToRoot false because the list adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sensor_name, parent, false);
        }
        SensorScanInfo info = scanInfos.get(position);
        ((TextView) convertView.findViewById(R.id.sensor_name)).setText(info.name);
        TextView state = convertView.findViewById(R.id.sensor_state);
        // Both the text and the colour are set on every call, because a recycled row still carries
        // the previous row's state: green when connected, red otherwise.
        state.setText(info.connected ? "已连接" : "未连接");
        state.setTextColor(info.connected ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0xC6, 0x28, 0x28));
        return convertView;
    }
}
