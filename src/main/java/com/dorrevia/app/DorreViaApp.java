package com.dorrevia.app;

import android.app.Application;

/**
 * Application subclass that adds no behavior of its own.
 */
public class DorreViaApp extends Application{
}
