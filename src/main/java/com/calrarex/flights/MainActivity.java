package com.calrarex.flights;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // our own plugins register BEFORE super.onCreate() brings Capacitor up
        registerPlugin(IncomingFilesPlugin.class);
        registerPlugin(FlightRecorderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
