// Stand-in for Flutter's FlutterActivity: a plain Activity, since the Flutter engine that hosts the
// app side is not rebuilt here.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
