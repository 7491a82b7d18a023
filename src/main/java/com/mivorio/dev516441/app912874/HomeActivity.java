/*
 * Lists the station titles and, when a row is tapped, starts the screen whose class name is the
 * part of that title's resource entry name before its first underscore, in the app's package. Rows
 * and STATIONS share positions, so the tapped position indexes STATIONS directly.
 */
package com.mivorio.dev516441.app912874;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start and every station screen's parent: lists the stations and opens the chosen
 * one. A station's screen class is named by its title's resource name (Radio2522NN_activity_title).
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Row order follows this array, and each entry's prefix must name an activity class in the
     * app's package, or startActivity fails.
     */
    private static final int[] STATIONS = {R.string.Radio252247_activity_title, R.string.Radio252248_activity_title,
            R.string.Radio252249_activity_title, R.string.Radio252250_activity_title, R.string.Radio252251_activity_title,
            R.string.Radio252252_activity_title, R.string.Radio252253_activity_title, R.string.Radio252254_activity_title,
            R.string.Radio252255_activity_title, R.string.Radio252256_activity_title, R.string.Radio252257_activity_title,
            R.string.Radio252258_activity_title, R.string.Radio252260_activity_title, R.string.Radio252261_activity_title,
            R.string.Radio252262_activity_title, R.string.Radio252263_activity_title, R.string.Radio252264_activity_title,
            R.string.Radio252265_activity_title, R.string.Radio252266_activity_title, R.string.Radio252268_activity_title};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Titles are read once, in STATIONS order, so row i shows STATIONS[i].
        String[] titles = new String[STATIONS.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(STATIONS[i]);
        }
        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        String title = getResources().getResourceEntryName(STATIONS[position]);
        // For example, Radio252247_activity_title gives Radio252247, so the intent targets the
        // package name plus ".Radio252247".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + title.substring(0, title.indexOf('_'))));
    }
}
