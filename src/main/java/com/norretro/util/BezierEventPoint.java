/*
 * Holds the whole-pixel points of one stroke and turns them into a JSON array of x/y objects in
 * list order. BezierSketchView nests one such array per stroke under "line".
 */
package com.norretro.util;

import android.graphics.Point;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BezierEventPoint {

    public ArrayList< Point > points = new ArrayList<>();      //存放已有的点


    JSONArray getJsonArray( ) {
        JSONArray jsonArray = new JSONArray();
        for ( int i = 0 ; i < points.size(); i ++ ) {
            JSONObject json = new JSONObject();
            try {
                json.put("x",points.get(i).x);
                json.put( "y", points.get( i ).y );
                jsonArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
}
