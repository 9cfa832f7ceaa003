/*
 * Defines an Android activity that shows Flutter content using FlutterActivity's inherited
 * behavior.
 */
package com.example.NeverLost

import io.flutter.embedding.android.FlutterActivity

/**
 * Nothing is overridden, so FlutterActivity's default behavior applies unchanged.
 */
class MainActivity : FlutterActivity() {
}
