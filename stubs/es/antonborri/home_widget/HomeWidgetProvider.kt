// Stand-in for the home_widget Flutter plugin's HomeWidgetProvider, written from Widgets.kt's use of it.
package es.antonborri.home_widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

abstract class HomeWidgetProvider : AppWidgetProvider() {
    /**
     * Unlike the plugin, this stub never calls this from onUpdate.
     */
    abstract fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences)
}
