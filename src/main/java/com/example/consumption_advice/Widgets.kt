/*
 * Fetches per-minute consumption forecasts for today and tomorrow, reduces them to quarter-hour
 * color tiles and hourly percentages, stores those in shared preferences, and redraws three sizes
 * of home-screen widget from the stored values. On boot, downloadForecasts runs two parallel
 * fetches. Each result goes through parseForecasts, buildQuarterHourColors, storeHourAverages and
 * saveWidgetData, and once both finish, updateAllWidgets reads the stored keys back into
 * RemoteViews. The lowerLimit and upperLimit fields are shared state: parsing writes them and
 * coloring reads them, so parsing a day must come before coloring it. Rendering never touches the
 * network; it only reads keys such as heatmap_color_tile_N, times_N, hour_average_N and
 * forecastBeginIndex.
 */
package com.example.consumption_advice

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

import java.io.File
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * Widget provider that both computes and renders the widget data. The annotation only affects
 * lint's API-level checks and changes nothing at runtime.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
open class Widgets : HomeWidgetProvider() {
    /**
     * Upper threshold for coloring quarter-hour averages; it stays -1.0 until parseForecasts reads
     * an upper_limit entry. With both limits still at -1.0, every positive average lies above the
     * upper limit and turns green, for example 20.0 > -1.0.
     */
    private var upperLimit: Double = -1.0
    /**
     * Lower threshold; averages strictly below it are red. The value lives on the instance, so a
     * response without a lower_limit entry is colored against whatever an earlier parse on the
     * same instance left here.
     */
    private var lowerLimit: Double = -1.0

    /**
     * Only logs. The widgets are drawn from onReceive and downloadForecasts. Because onReceive is
     * overridden without calling the base implementation, broadcasts handled there are never
     * dispatched to this method.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        Log.i("Widgets.kt", "onUpdate")
    }

    /**
     * Maps each quarter-hour average to a hex color string through colorToHex, judged against the
     * current lowerLimit and upperLimit. With limits 40 and 60, the values 35, 40, 60 and 70 give
     * red, yellow, yellow and green. A value that matches no branch, such as NaN, adds no entry,
     * so the result can be shorter than the input.
     */
    fun quarterHourColors(quarterHourAverages: DoubleArray, context: Context): ArrayList<String> {
        var quarterHourColors: ArrayList<String> = ArrayList()
        for (index in quarterHourAverages.indices){
            var color =
                when {
                    // Checked first, so a quarter hour with no data stays grey even when 0.0 lies
                    // below the lower limit or between the limits.
                    quarterHourAverages[index] == 0.0 -> "grey"
                    quarterHourAverages[index] < lowerLimit -> "red"
                    // Both ends are inclusive, so a value equal to either limit is yellow.
                    quarterHourAverages[index] in lowerLimit..upperLimit -> "yellow"
                    quarterHourAverages[index] > upperLimit -> "green"
                    else -> continue // no valid color found
                }
            // Colors are stored as hex strings so that getTileColor can later parse them from
            // preferences with Color.parseColor.
            quarterHourColors.add(colorToHex(color, context))
        }
        return quarterHourColors
    }

    /**
     * Turns day d's forecast into 96 tile colors. parseForecasts must run before
     * quarterHourColors because it sets lowerLimit and upperLimit as a side effect, and the colors
     * are judged against them; both days' downloads share those fields, so one day at a time.
     */
    @Synchronized
    fun buildQuarterHourColors(context: Context, forecasts: JSONArray, d: Int): ArrayList<String> {
        // One slot per quarter hour of the day, 24 * 4 = 96. The -1.0 fill is always overwritten,
        // because the 1440 minutes divide into exactly 96 groups of 15.
        var quarterHourAverages = DoubleArray(96) { -1.0 }
        var currentVal = 0.0
        // Position of the current minute inside its 15-minute group, running from 0 to 14.
        var clock = 0
        var quarterHourIndex = 0

        // Average every 15 minute values into one quarter hour value
        val minuteValues: DoubleArray = parseForecasts(forecasts)
        for (minute in minuteValues.indices) {
            // A missing minute (-1.0) adds nothing but still counts in the divisor below. Ten
            // minutes at 30.0 plus five missing give 300 / 15 = 20.0, and a quarter hour with no
            // data at all gives 0.0, which quarterHourColors shows as grey.
            if (minuteValues[minute] != -1.0) currentVal += minuteValues[minute]
            // The 15th minute of a group closes it: minute 14 fills slot 0, minute 29 fills slot
            // 1, and minute 1439 fills slot 95.
            if (clock == 14) {
                quarterHourAverages[quarterHourIndex] = (currentVal/(clock+1))
                quarterHourIndex++
                currentVal = 0.0
                // Set to -1 so the increment below restarts the count at 0 for the next group.
                clock = -1
            }
            clock++
        }
        // Hour percentages are stored from the same averages before coloring, and under the same
        // lock, so they also see this day's array only.
        storeHourAverages(context, quarterHourAverages, d)
        return quarterHourColors(quarterHourAverages, context)
    }

    /**
     * Computes day d's colors (0 for today, 1 for tomorrow) and writes them, six hour labels and
     * two update stamps into FlutterSharedPreferences, then returns that preferences object. Both
     * parallel downloads call it, so the labels and stamps are written twice and the later commit
     * wins. The tile keys of the two days never overlap.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun saveWidgetData(context: Context, forecasts: JSONArray, d: Int): SharedPreferences {
        // Writing information to the SharedPreferences which are eventually used to update the Widgets
        val widgetData = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Changes made through this editor stay pending until the commit below. storeHourAverages,
        // called inside buildQuarterHourColors, uses its own editor on the same file and commits
        // separately.
        val editor = widgetData.edit()

        val quarterHourColors: ArrayList<String> = buildQuarterHourColors(context, forecasts, d)
        // Today's tiles use keys heatmap_color_tile_0 to _95 and tomorrow's use _96 to _191. These
        // are the ranges that setTodayTileColors and setTomorrowTileColors read back.
        val offset: Int = 96 * d
        for (f in quarterHourColors.indices) editor.putString("heatmap_color_tile_${f+offset}", quarterHourColors[f])

        // The labels start at the current hour on the 24-hour clock, which is the same hour
        // storeHourAverages uses for its window.
        val currentHour: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH"))
        var hourIndex: Int = currentHour.toInt()
        for (i in 0..5) {
            // Wraps after 23, so starting at 21 the labels are 21:00, 22:00, 23:00, 00:00, 01:00
            // and 02:00.
            if (hourIndex > 23) hourIndex = 0
            // Prefixing a zero and keeping the last two characters pads single digits: 5 becomes
            // 05, and 14 becomes 014 trimmed back to 14.
            val formattedHour: String = "0${hourIndex}".takeLast(2)
            editor.putString("times_${i}", "${formattedHour}:00")
            hourIndex++
        }

        // The HH pattern uses the 24-hour clock, so 14:30 appears as 14:30.
        val dateFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // Full timestamp stored for latestUpdate. The date key below holds only the day part,
        // which updateHeader shows as the date text.
        val current: String = dateFormat.format(Date())
        val date: String = SimpleDateFormat("dd.MM.yyyy").format(Date())
        editor.putString("latestUpdate", current)
        editor.putString("date", date)
        // commit writes synchronously and its boolean result is ignored. This runs on an
        // IO-dispatcher thread started by downloadForecasts.
        editor.commit()
        return widgetData
    }

    /**
     * Fetches today's and tomorrow's forecasts in parallel on the IO dispatcher, then redraws
     * every widget. runBlocking holds the calling thread until both jobs and the redraw have
     * finished. A failed fetch does not stop the other job, because fetchForecast returns an empty
     * array. An exception thrown later, for example while parsing a malformed response inside
     * saveWidgetData, makes awaitAll throw, and updateAllWidgets is then not reached.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun downloadForecasts(context: Context) {
        runBlocking {
            val requests = listOf(
                async(Dispatchers.IO) {
                    // Both days use the same yyyy_MM_dd form, which buildForecastUrl substitutes
                    // for {date} in the URL template.
                    val dateFormat: DateFormat = SimpleDateFormat("yyyy_MM_dd")
                    val date: String = dateFormat.format(Date())
                    val forecasts: JSONArray = fetchForecast(date, context)
                    saveWidgetData(context, forecasts, 0)
                },
                async(Dispatchers.IO) {
                    // Tomorrow is derived from the local date at the moment this job runs.
                    val current: String = LocalDate.now().plus(1, ChronoUnit.DAYS)
                        .format(DateTimeFormatter.ofPattern("yyyy_MM_dd"))
                    val forecasts: JSONArray = fetchForecast(current, context)
                    saveWidgetData(context, forecasts, 1)
                }
            )
            // Waits for both saves, so the redraw reads both days' keys rather than a half-written
            // set.
            requests.awaitAll()
            // all requests are complete
            updateAllWidgets(context)
        }
    }

    /**
     * Downloads the whole response body for one day and parses it as a JSON array. Any exception,
     * whether from a malformed URL, a network failure or a body that is not an array, is logged
     * and becomes an empty array. parseForecasts reads an empty array as all minutes missing, so
     * every tile of that day turns grey.
     */
    fun fetchForecast(day: String, context: Context): JSONArray {
        return try {
            val forecastUrl: URL = buildForecastUrl(context, day)
            JSONArray(forecastUrl.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            Log.i("exception", e.toString())
            JSONArray()
        }
    }

    /**
     * Translates a color name into the stored hex string. Only green is configurable: it reads
     * color_high from HomeWidgetPreferences, where an absent key or the value green keeps the
     * first shade and any other value selects the second. Unknown names fall back to the grey
     * value.
     */
    fun colorToHex(color: String, context: Context): String {
        when (color) {
            "grey" -> return "#aaa9a9"
            "red" -> return "#d83027"
            "yellow" -> return "#f7be00"
            "green" -> {
                val prefs: SharedPreferences =
                    context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // Logs the raw setting, using none to mark an absent key. The check below uses
                // green as its default instead.
                Log.i("color", "${prefs.getString("color_high", "none")}")
                return if (prefs.getString("color_high", "green") == "green") {
                    "#1B9850"
                } else {
                    "#4675b4"
                }
            }
            else -> return "#aaa9a9"
        }
    }

    /**
     * Reads the key flag_i, for example heatmap_color_tile_97 for i = 97, and parses it into a
     * packed ARGB int for setBackgroundColor. An absent key gives the grey default. A stored
     * string that Color.parseColor cannot read makes it throw IllegalArgumentException.
     */
    fun getTileColor(i: Int, widgetData: SharedPreferences, flag: String): Int {
        val tileColor: String? = widgetData.getString("${flag}_$i", "#a9a9a9")
        return Color.parseColor(tileColor)
    }

    /**
     * Maps the stored country name to the code placed in the URL. Any name other than the three
     * listed maps to de, including the default de returned by getSelectedCountry.
     */
    fun countryCode(countryName: String): String {
        return when (countryName) {
            "france" -> "fr"
            "switzerland" -> "ch"
            "austria" -> "at"
            else -> "de"
        }
    }

    /**
     * Reads selectedCountry from HomeWidgetPreferences. The elvis fallback also covers a stored
     * null, so the result is never null.
     */
    fun getSelectedCountry(context: Context): String {
        val prefs: SharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        return prefs.getString("selectedCountry", "de") ?: "de"
    }

    /**
     * Builds the request URL by replacing the {country} and {date} placeholders in a template.
     * When the forecast.url system property is set, it replaces the built-in template. For
     * example, the stored name austria puts at into {country}, and {date} receives the yyyy_MM_dd
     * string from downloadForecasts. An invalid result makes the URL constructor throw
     * MalformedURLException, which fetchForecast catches.
     */
    fun buildForecastUrl(context: Context, date: String): URL {
        val urlTemplate: String = System.getProperty("forecast.url", "https://energy-charts.info/charts/consumption_advice/data/{country}/day_{date}.json")
        val url = urlTemplate
            .replace("{country}", countryCode(getSelectedCountry(context)))
            .replace("{date}", date)
        return URL(url)
    }

    /**
     * Colors the 96 tiles of today's full-day row, with view heatmap_0_tile_k reading key
     * heatmap_color_tile_k. Only updateLargeWidget calls it, so only the large layout needs these
     * view ids.
     */
    fun setTodayTileColors(views: RemoteViews, widgetData: SharedPreferences) {
        views.setInt(R.id.heatmap_0_tile_0, "setBackgroundColor", getTileColor(0, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_1, "setBackgroundColor", getTileColor(1, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_2, "setBackgroundColor", getTileColor(2, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_3, "setBackgroundColor", getTileColor(3, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_4, "setBackgroundColor", getTileColor(4, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_5, "setBackgroundColor", getTileColor(5, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_6, "setBackgroundColor", getTileColor(6, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_7, "setBackgroundColor", getTileColor(7, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_8, "setBackgroundColor", getTileColor(8, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_9, "setBackgroundColor", getTileColor(9, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_10, "setBackgroundColor", getTileColor(10, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_11, "setBackgroundColor", getTileColor(11, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_12, "setBackgroundColor", getTileColor(12, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_13, "setBackgroundColor", getTileColor(13, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_14, "setBackgroundColor", getTileColor(14, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_15, "setBackgroundColor", getTileColor(15, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_16, "setBackgroundColor", getTileColor(16, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_17, "setBackgroundColor", getTileColor(17, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_18, "setBackgroundColor", getTileColor(18, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_19, "setBackgroundColor", getTileColor(19, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_20, "setBackgroundColor", getTileColor(20, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_21, "setBackgroundColor", getTileColor(21, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_22, "setBackgroundColor", getTileColor(22, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_23, "setBackgroundColor", getTileColor(23, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_24, "setBackgroundColor", getTileColor(24, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_25, "setBackgroundColor", getTileColor(25, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_26, "setBackgroundColor", getTileColor(26, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_27, "setBackgroundColor", getTileColor(27, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_28, "setBackgroundColor", getTileColor(28, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_29, "setBackgroundColor", getTileColor(29, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_30, "setBackgroundColor", getTileColor(30, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_31, "setBackgroundColor", getTileColor(31, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_32, "setBackgroundColor", getTileColor(32, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_33, "setBackgroundColor", getTileColor(33, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_34, "setBackgroundColor", getTileColor(34, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_35, "setBackgroundColor", getTileColor(35, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_36, "setBackgroundColor", getTileColor(36, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_37, "setBackgroundColor", getTileColor(37, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_38, "setBackgroundColor", getTileColor(38, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_39, "setBackgroundColor", getTileColor(39, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_40, "setBackgroundColor", getTileColor(40, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_41, "setBackgroundColor", getTileColor(41, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_42, "setBackgroundColor", getTileColor(42, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_43, "setBackgroundColor", getTileColor(43, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_44, "setBackgroundColor", getTileColor(44, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_45, "setBackgroundColor", getTileColor(45, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_46, "setBackgroundColor", getTileColor(46, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_47, "setBackgroundColor", getTileColor(47, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_48, "setBackgroundColor", getTileColor(48, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_49, "setBackgroundColor", getTileColor(49, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_50, "setBackgroundColor", getTileColor(50, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_51, "setBackgroundColor", getTileColor(51, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_52, "setBackgroundColor", getTileColor(52, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_53, "setBackgroundColor", getTileColor(53, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_54, "setBackgroundColor", getTileColor(54, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_55, "setBackgroundColor", getTileColor(55, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_56, "setBackgroundColor", getTileColor(56, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_57, "setBackgroundColor", getTileColor(57, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_58, "setBackgroundColor", getTileColor(58, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_59, "setBackgroundColor", getTileColor(59, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_60, "setBackgroundColor", getTileColor(60, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_61, "setBackgroundColor", getTileColor(61, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_62, "setBackgroundColor", getTileColor(62, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_63, "setBackgroundColor", getTileColor(63, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_64, "setBackgroundColor", getTileColor(64, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_65, "setBackgroundColor", getTileColor(65, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_66, "setBackgroundColor", getTileColor(66, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_67, "setBackgroundColor", getTileColor(67, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_68, "setBackgroundColor", getTileColor(68, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_69, "setBackgroundColor", getTileColor(69, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_70, "setBackgroundColor", getTileColor(70, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_71, "setBackgroundColor", getTileColor(71, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_72, "setBackgroundColor", getTileColor(72, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_73, "setBackgroundColor", getTileColor(73, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_74, "setBackgroundColor", getTileColor(74, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_75, "setBackgroundColor", getTileColor(75, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_76, "setBackgroundColor", getTileColor(76, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_77, "setBackgroundColor", getTileColor(77, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_78, "setBackgroundColor", getTileColor(78, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_79, "setBackgroundColor", getTileColor(79, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_80, "setBackgroundColor", getTileColor(80, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_81, "setBackgroundColor", getTileColor(81, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_82, "setBackgroundColor", getTileColor(82, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_83, "setBackgroundColor", getTileColor(83, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_84, "setBackgroundColor", getTileColor(84, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_85, "setBackgroundColor", getTileColor(85, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_86, "setBackgroundColor", getTileColor(86, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_87, "setBackgroundColor", getTileColor(87, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_88, "setBackgroundColor", getTileColor(88, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_89, "setBackgroundColor", getTileColor(89, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_90, "setBackgroundColor", getTileColor(90, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_91, "setBackgroundColor", getTileColor(91, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_92, "setBackgroundColor", getTileColor(92, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_93, "setBackgroundColor", getTileColor(93, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_94, "setBackgroundColor", getTileColor(94, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_0_tile_95, "setBackgroundColor", getTileColor(95, widgetData, "heatmap_color_tile"))
    }

    /**
     * Works like today's row but for tomorrow: view heatmap_1_tile_k reads key 96 + k, so tile 0
     * reads _96 and tile 95 reads _191. This is the range saveWidgetData writes with d = 1.
     */
    fun setTomorrowTileColors(views: RemoteViews, widgetData: SharedPreferences) {
        views.setInt(R.id.heatmap_1_tile_0, "setBackgroundColor", getTileColor(96, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_1, "setBackgroundColor", getTileColor(97, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_2, "setBackgroundColor", getTileColor(98, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_3, "setBackgroundColor", getTileColor(99, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_4, "setBackgroundColor", getTileColor(100, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_5, "setBackgroundColor", getTileColor(101, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_6, "setBackgroundColor", getTileColor(102, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_7, "setBackgroundColor", getTileColor(103, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_8, "setBackgroundColor", getTileColor(104, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_9, "setBackgroundColor", getTileColor(105, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_10, "setBackgroundColor", getTileColor(106, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_11, "setBackgroundColor", getTileColor(107, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_12, "setBackgroundColor", getTileColor(108, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_13, "setBackgroundColor", getTileColor(109, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_14, "setBackgroundColor", getTileColor(110, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_15, "setBackgroundColor", getTileColor(111, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_16, "setBackgroundColor", getTileColor(112, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_17, "setBackgroundColor", getTileColor(113, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_18, "setBackgroundColor", getTileColor(114, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_19, "setBackgroundColor", getTileColor(115, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_20, "setBackgroundColor", getTileColor(116, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_21, "setBackgroundColor", getTileColor(117, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_22, "setBackgroundColor", getTileColor(118, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_23, "setBackgroundColor", getTileColor(119, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_24, "setBackgroundColor", getTileColor(120, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_25, "setBackgroundColor", getTileColor(121, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_26, "setBackgroundColor", getTileColor(122, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_27, "setBackgroundColor", getTileColor(123, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_28, "setBackgroundColor", getTileColor(124, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_29, "setBackgroundColor", getTileColor(125, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_30, "setBackgroundColor", getTileColor(126, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_31, "setBackgroundColor", getTileColor(127, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_32, "setBackgroundColor", getTileColor(128, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_33, "setBackgroundColor", getTileColor(129, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_34, "setBackgroundColor", getTileColor(130, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_35, "setBackgroundColor", getTileColor(131, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_36, "setBackgroundColor", getTileColor(132, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_37, "setBackgroundColor", getTileColor(133, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_38, "setBackgroundColor", getTileColor(134, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_39, "setBackgroundColor", getTileColor(135, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_40, "setBackgroundColor", getTileColor(136, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_41, "setBackgroundColor", getTileColor(137, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_42, "setBackgroundColor", getTileColor(138, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_43, "setBackgroundColor", getTileColor(139, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_44, "setBackgroundColor", getTileColor(140, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_45, "setBackgroundColor", getTileColor(141, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_46, "setBackgroundColor", getTileColor(142, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_47, "setBackgroundColor", getTileColor(143, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_48, "setBackgroundColor", getTileColor(144, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_49, "setBackgroundColor", getTileColor(145, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_50, "setBackgroundColor", getTileColor(146, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_51, "setBackgroundColor", getTileColor(147, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_52, "setBackgroundColor", getTileColor(148, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_53, "setBackgroundColor", getTileColor(149, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_54, "setBackgroundColor", getTileColor(150, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_55, "setBackgroundColor", getTileColor(151, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_56, "setBackgroundColor", getTileColor(152, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_57, "setBackgroundColor", getTileColor(153, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_58, "setBackgroundColor", getTileColor(154, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_59, "setBackgroundColor", getTileColor(155, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_60, "setBackgroundColor", getTileColor(156, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_61, "setBackgroundColor", getTileColor(157, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_62, "setBackgroundColor", getTileColor(158, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_63, "setBackgroundColor", getTileColor(159, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_64, "setBackgroundColor", getTileColor(160, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_65, "setBackgroundColor", getTileColor(161, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_66, "setBackgroundColor", getTileColor(162, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_67, "setBackgroundColor", getTileColor(163, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_68, "setBackgroundColor", getTileColor(164, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_69, "setBackgroundColor", getTileColor(165, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_70, "setBackgroundColor", getTileColor(166, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_71, "setBackgroundColor", getTileColor(167, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_72, "setBackgroundColor", getTileColor(168, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_73, "setBackgroundColor", getTileColor(169, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_74, "setBackgroundColor", getTileColor(170, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_75, "setBackgroundColor", getTileColor(171, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_76, "setBackgroundColor", getTileColor(172, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_77, "setBackgroundColor", getTileColor(173, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_78, "setBackgroundColor", getTileColor(174, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_79, "setBackgroundColor", getTileColor(175, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_80, "setBackgroundColor", getTileColor(176, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_81, "setBackgroundColor", getTileColor(177, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_82, "setBackgroundColor", getTileColor(178, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_83, "setBackgroundColor", getTileColor(179, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_84, "setBackgroundColor", getTileColor(180, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_85, "setBackgroundColor", getTileColor(181, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_86, "setBackgroundColor", getTileColor(182, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_87, "setBackgroundColor", getTileColor(183, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_88, "setBackgroundColor", getTileColor(184, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_89, "setBackgroundColor", getTileColor(185, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_90, "setBackgroundColor", getTileColor(186, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_91, "setBackgroundColor", getTileColor(187, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_92, "setBackgroundColor", getTileColor(188, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_93, "setBackgroundColor", getTileColor(189, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_94, "setBackgroundColor", getTileColor(190, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.heatmap_1_tile_95, "setBackgroundColor", getTileColor(191, widgetData, "heatmap_color_tile"))
    }

    /**
     * Turns the response array into 1440 per-minute values, one for each minute of the day, with
     * -1.0 marking minutes that received no number. Entries flagged actual or forecast copy their
     * values by array index, so position j in data is minute j. Entries flagged lower_limit and
     * upper_limit set the coloring fields from their first value. Objects with any other flag are
     * ignored.
     */
    fun parseForecasts(forecasts: JSONArray): DoubleArray {
        var data: DoubleArray = DoubleArray(1440) { -1.0 }

        for (i in 0 until forecasts.length()) {
            val currentObject: JSONObject = forecasts.getJSONObject(i)
            // This runs before the flag is examined, so every element, whatever its flag, must
            // carry a data array or this line throws.
            val dataArray: JSONArray = currentObject.get("data") as JSONArray

            // Elements are processed in array order, so when both actual and forecast give a
            // number for the same minute, the later element's value stays. For the limit flags
            // only the first value counts, and an empty data array makes getDouble(0) throw
            // JSONException.
            when (currentObject.get("taskFlag").toString()) {
                "actual", "forecast" -> for(j in 0 until dataArray.length()-1) {
                                            // A JSON null leaves the minute as it was, either -1.0
                                            // or a value from an earlier element.
                                            if (dataArray.get(j).toString() != "null") {
                                                // getDouble also takes whole numbers, which JSON
                                                // parses as Integer.
                                                data[j] = dataArray.getDouble(j)
                                            }
                                        }
                "lower_limit" -> lowerLimit = dataArray.getDouble(0)
                "upper_limit" -> upperLimit = dataArray.getDouble(0)
            }
        }

        // A -1.0 left here is skipped by the averaging in buildQuarterHourColors but still counts
        // toward its fixed divisor of 15.
        return data
    }

    /**
     * Makes a tap anywhere on the layout_parent view open MainActivity through the home_widget
     * launch intent. Each update method calls it because each builds a fresh RemoteViews, which
     * would otherwise carry no click handler.
     */
    fun setClickIntent(context: Context, views: RemoteViews) {
        // Open the app when the widget layout is tapped
        val pendingIntent: PendingIntent = HomeWidgetLaunchIntent.getActivity(
            context,
            MainActivity::class.java)
        views.setOnClickPendingIntent(R.id.layout_parent, pendingIntent)
    }

    /**
     * Handles three broadcasts and ignores all others; the base receiver logic is not invoked.
     * Boot triggers a fresh download and redraw. A widget-update broadcast redraws from stored
     * values without network access. Shutdown resets the stored values to placeholders.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("Widgets.kt, onReceive", intent.action.toString())
        // The whole download and redraw happen inside this call, because downloadForecasts blocks
        // until it is done.
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            Log.i("Widgets.kt", "onReceive was called (359)")
            // download new forecasts and set the widget elements accordingly
            downloadForecasts(context)
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
            Log.i("Widgets.kt", "APPWIDGET_UPDATE")

            val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
            // Getting the information from the SharedPreferences written by the home_widget package
            val widgetData: SharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // Each widget size has its own provider component. Ids are looked up per component so
            // that every placed instance of that size is redrawn, and a size with no placed
            // instances yields an empty array.
            val largeComponentName: ComponentName = ComponentName(context, WidgetLarge::class.java)
            val largeAppWidgetIds: IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(largeComponentName)
            for (appWidgetId: Int in largeAppWidgetIds) {
                updateLargeWidget(context, appWidgetManager, appWidgetId, widgetData)
            }

            val mediumComponentName: ComponentName = ComponentName(context, WidgetMedium::class.java)
            val mediumAppWidgetIds: IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(mediumComponentName)
            for (appWidgetId: Int in mediumAppWidgetIds) {
                updateMediumWidget(context, appWidgetManager, appWidgetId, widgetData)
            }

            val smallComponentName: ComponentName = ComponentName(context, WidgetSmall::class.java)
            val smallAppWidgetIds: IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(smallComponentName)
            for (appWidgetId: Int in smallAppWidgetIds) {
                updateSmallWidget(context, appWidgetManager, appWidgetId, widgetData)
            }
        } else if (Intent.ACTION_SHUTDOWN == intent.action) {
            // Reset the stored forecasts and hour labels to their initial values.
            val widgetData: SharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // All resets go through this one editor and are saved together by the single commit at
            // the end.
            val editor: SharedPreferences.Editor = widgetData.edit()
            // updateHeader shows this as the date text until new data is stored.
            editor.putString("date", "Loading...")
            for (i in 0..5) {
                // These are the same placeholders that updateTilesAndLabels falls back to when a
                // key is missing.
                editor.putString("times_${i}", "00:00")
                editor.putString("hour_average_${i}", "%")
            }
            for (tileID in 0..1439) {
                // Uses the same grey string as getTileColor's fallback for absent keys.
                editor.putString("heatmap_color_tile_${tileID}", "#a9a9a9")
                editor.putString("heatmap_color_tile_${tileID+96}", "#a9a9a9")
            }
            Log.i("Widgets.kt", "shutting down")
            editor.commit()
        }
    }

    /**
     * Sums groups of four quarter-hour averages, starting at the current hour, and stores six
     * hourly percentage labels plus forecastBeginIndex in FlutterSharedPreferences. The window
     * spans 24 quarter hours on a combined index where today is 0 to 95 and tomorrow is 96 to 191,
     * so late in the day part of the window belongs to tomorrow's download.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun storeHourAverages(context: Context, quarterHourAverages: DoubleArray, d: Int) {
        // calculate and store the average values of the upcoming hours
        val editor: SharedPreferences.Editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        // Quarter-hour index of the current hour. For example, at 14:xx the index is 14 * 4 = 56,
        // and the window covers indexes 56 to 79. Indexes from 96 on are tomorrow's quarter-hours.
        var quarterHourIndex: Int = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH")).toInt()*4
        // updateTilesAndLabels reads this as the first of its 24 strip tiles. Both days' calls
        // store the same value when they run within the same hour.
        editor.putInt("forecastBeginIndex", quarterHourIndex)
        // Six hours of four quarters each.
        val endIndex: Int = quarterHourIndex + 24
        var currentVal: Double = 0.0
        var quarterInHour: Int = 0
        var currentHourAvgIndex: Int = 0
        while (quarterHourIndex < endIndex) {
            // Maps the combined index into this day's 96-slot array. Indexes outside it give 0.0
            // instead of throwing, for example today's 100 or tomorrow's 50, which maps to -46.
            currentVal += quarterHourAverages.getOrElse(quarterHourIndex - 96 * d) { 0.0 }
            // Every fourth quarter closes an hour. Example at 22:xx: the window is 88 to 111. The
            // hours ending at 91 and 95 belong to day 0 and fill hour_average_0 and _1, and those
            // ending at 99, 103, 107 and 111 belong to day 1 and fill _2 to _5.
            if (quarterInHour == 3) {
                // The sum is divided by 4 and formatted with no decimals plus a percent sign. For
                // example, a sum of 200 becomes "50%". Day d's download stores only its own hours.
                if (quarterHourIndex / 96 == d) editor.putString("hour_average_${currentHourAvgIndex}", "${String.format("%.0f",(currentVal/4))}%")
                // Advances for every hour, whether it was written or not, so each day's labels
                // land in the right slot.
                currentHourAvgIndex++
                currentVal = 0.0
                quarterInHour = -1
            }
            quarterInHour++
            quarterHourIndex++
        }
        editor.commit()
    }

    /**
     * Fills the date, the flag image and three headline texts from the given preferences, with
     * built-in English defaults for the headlines. If the flag file is absent, the image view
     * keeps whatever the layout defines, because this RemoteViews is fresh.
     */
    fun updateHeader(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetData: SharedPreferences, views: RemoteViews) {
        Log.i("Widgets.kt", "updateAppWidgetHeader")

        // Retrieve relevant data from SharedPreferences
        val date: String? = widgetData.getString("date", "")
        // widgetFlag holds a file path, not image data; the path is decoded below only if that
        // file exists.
        val flagPath: String? = widgetData.getString("widgetFlag", null)
        // An absent widgetFlag becomes an empty path, which exists nowhere.
        val flagFile: File = File(flagPath ?: "")

        // Update the UI elements with the retrieved data
        views.setTextViewText(R.id.date, date)
        // Both the date and the headline texts are set before this check, so a missing flag still
        // leaves a usable header.
        if (flagFile.exists()) {
            val bitmap: Bitmap = BitmapFactory.decodeFile(flagFile.absolutePath)
            views.setImageViewBitmap(R.id.flag, bitmap)
        } else {
            println("image not found!, looked @: $flagPath")
        }
        views.setTextViewText(R.id.headline, widgetData.getString("title_text", "Power traffic light"))
        views.setTextViewText(R.id.heatmap_0_headline, widgetData.getString("today_text", "Today"))
        views.setTextViewText(R.id.heatmap_1_headline, widgetData.getString("tomorrow_text", "Tomorrow"))
    }

    /**
     * Redraws every placed instance of all three widget sizes from FlutterSharedPreferences, the
     * file the download path writes. downloadForecasts calls it only after both days are saved.
     */
    fun updateAllWidgets(context: Context) {
        val widgetData: SharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)

        // Each size is found by its provider class. A size with no placed widgets gives an empty
        // array, and its loop then does nothing.
        val largeComponentName: ComponentName = ComponentName(context, WidgetLarge::class.java)
        val largeAppWidgetIds: IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(largeComponentName)
        for (appWidgetId: Int in largeAppWidgetIds) {
            updateLargeWidget(context, appWidgetManager, appWidgetId, widgetData)
        }

        val mediumComponentName: ComponentName = ComponentName(context, WidgetMedium::class.java)
        val mediumAppWidgetIds: IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(mediumComponentName)
        for (appWidgetId: Int in mediumAppWidgetIds) {
            updateMediumWidget(context, appWidgetManager, appWidgetId, widgetData)
        }

        val smallComponentName: ComponentName = ComponentName(context, WidgetSmall::class.java)
        val smallAppWidgetIds: IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(smallComponentName)
        for (appWidgetId: Int in smallAppWidgetIds) {
            updateSmallWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }

    /**
     * Builds a fresh RemoteViews for the large layout with the click target, the header, the
     * 24-tile strip with its labels and both full-day rows, then pushes it. Everything must be set
     * before updateAppWidget, because that call replaces the widget's views with this object.
     */
    fun updateLargeWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetData: SharedPreferences) {
        Log.i("Widgets.kt", "updateLargeAppWidget")
        val views: RemoteViews = RemoteViews(context.packageName, R.layout.widget_large) // Create a RemoteViews object with the res/layout/widget_large.xml layout file

        setClickIntent(context, views)
        updateHeader(context, appWidgetManager, appWidgetId, widgetData, views)
        updateTilesAndLabels(views, widgetData, appWidgetManager, appWidgetId)
        setTodayTileColors(views, widgetData)
        setTomorrowTileColors(views, widgetData)

        appWidgetManager.updateAppWidget(appWidgetId, views) // Tell the AppWidgetManager to perform an update on the current app widget
    }

    /**
     * Medium layout: click target, header and the 24-tile strip, without the two full-day rows.
     */
    fun updateMediumWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetData: SharedPreferences) {
        val views: RemoteViews = RemoteViews(context.packageName, R.layout.widget_medium)
        setClickIntent(context, views)
        updateHeader(context, appWidgetManager, appWidgetId, widgetData, views)
        updateTilesAndLabels(views, widgetData, appWidgetManager, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Small layout: only the click target and the strip with its labels. There is no header, so
     * this layout does not need the date, flag or headline views.
     */
    fun updateSmallWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetData: SharedPreferences) {
        val views: RemoteViews = RemoteViews(context.packageName, R.layout.widget_small)
        setClickIntent(context, views)
        updateTilesAndLabels(views, widgetData, appWidgetManager, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Fills the parts that all three sizes share: six hour labels, 24 quarter-hour tiles and six
     * hourly percentages. The tiles start at forecastBeginIndex on the combined index, so at 14:xx
     * they read keys 56 to 79, and at 22:xx they read 88 to 111, where 96 onward are tomorrow's
     * tiles. Absent keys fall back to 00:00, grey and %.
     */
    fun updateTilesAndLabels(views: RemoteViews, widgetData: SharedPreferences, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Set the six hour divider labels
        views.setTextViewText(R.id.hour_label_0, widgetData.getString("times_0", "00:00") ?: "00:00")
        views.setTextViewText(R.id.hour_label_1, widgetData.getString("times_1", "00:00") ?: "00:00")
        views.setTextViewText(R.id.hour_label_2, widgetData.getString("times_2", "00:00") ?: "00:00")
        views.setTextViewText(R.id.hour_label_3, widgetData.getString("times_3", "00:00") ?: "00:00")
        views.setTextViewText(R.id.hour_label_4, widgetData.getString("times_4", "00:00") ?: "00:00")
        views.setTextViewText(R.id.hour_label_5, widgetData.getString("times_5", "00:00") ?: "00:00")

        // Set the inner tiles
        val tileBegin: Int = widgetData.getInt("forecastBeginIndex", 0)
        views.setInt(R.id.tile_0, "setBackgroundColor", getTileColor(tileBegin, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_1, "setBackgroundColor", getTileColor(tileBegin+1, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_2, "setBackgroundColor", getTileColor(tileBegin+2, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_3, "setBackgroundColor", getTileColor(tileBegin+3, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_4, "setBackgroundColor", getTileColor(tileBegin+4, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_5, "setBackgroundColor", getTileColor(tileBegin+5, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_6, "setBackgroundColor", getTileColor(tileBegin+6, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_7, "setBackgroundColor", getTileColor(tileBegin+7, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_8, "setBackgroundColor", getTileColor(tileBegin+8, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_9, "setBackgroundColor", getTileColor(tileBegin+9, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_10, "setBackgroundColor", getTileColor(tileBegin+10, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_11, "setBackgroundColor", getTileColor(tileBegin+11, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_12, "setBackgroundColor", getTileColor(tileBegin+12, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_13, "setBackgroundColor", getTileColor(tileBegin+13, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_14, "setBackgroundColor", getTileColor(tileBegin+14, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_15, "setBackgroundColor", getTileColor(tileBegin+15, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_16, "setBackgroundColor", getTileColor(tileBegin+16, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_17, "setBackgroundColor", getTileColor(tileBegin+17, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_18, "setBackgroundColor", getTileColor(tileBegin+18, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_19, "setBackgroundColor", getTileColor(tileBegin+19, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_20, "setBackgroundColor", getTileColor(tileBegin+20, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_21, "setBackgroundColor", getTileColor(tileBegin+21, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_22, "setBackgroundColor", getTileColor(tileBegin+22, widgetData, "heatmap_color_tile"))
        views.setInt(R.id.tile_23, "setBackgroundColor", getTileColor(tileBegin+23, widgetData, "heatmap_color_tile"))

        // Set the percentage labels for every hour
        views.setTextViewText(R.id.percentage_label_0, "%")
        views.setTextViewText(R.id.percentage_label_1, "%")
        views.setTextViewText(R.id.percentage_label_2, "%")
        views.setTextViewText(R.id.percentage_label_3, "%")
        views.setTextViewText(R.id.percentage_label_4, "%")
        views.setTextViewText(R.id.percentage_label_5, "%")
        // The stored strings replace the placeholders set just above. RemoteViews applies its
        // actions in order, so the later text is the one shown.
        views.setTextViewText(R.id.percentage_label_0, widgetData.getString("hour_average_0", "%") ?: "%")
        views.setTextViewText(R.id.percentage_label_1, widgetData.getString("hour_average_1", "%") ?: "%")
        views.setTextViewText(R.id.percentage_label_2, widgetData.getString("hour_average_2", "%") ?: "%")
        views.setTextViewText(R.id.percentage_label_3, widgetData.getString("hour_average_3", "%") ?: "%")
        views.setTextViewText(R.id.percentage_label_4, widgetData.getString("hour_average_4", "%") ?: "%")
        views.setTextViewText(R.id.percentage_label_5, widgetData.getString("hour_average_5", "%") ?: "%")
    }
}
