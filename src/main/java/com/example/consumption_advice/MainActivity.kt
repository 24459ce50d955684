/*
 * Declares the activity that a tap on any widget size starts.
 */
package com.example.consumption_advice

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
