/*
 * Stand-in for Flutter's Android embedding (FlutterActivity). Flutter, the engine that runs the
 * Dart UI, is a host program served by no registry here: this plain Activity creates a
 * FlutterEngine in onCreate and hands it to configureFlutterEngine, as Flutter does, so the app's
 * platform channels get registered on the stand-in messenger.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }
}
