/*
 * Checks the boot path end to end against a local HTTP server. Forecast files are written to a
 * temp folder in the JSON shape the widgets parse. A boot broadcast makes the app download them.
 * The test then reads back what lands in FlutterSharedPreferences and what every placed widget
 * shows. The two cases differ in local hour, country, colour choice and whether tomorrow's file
 * exists, and two further tests call the colour helpers directly on hand-built JSON.
 */
package com.example.consumption_advice

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import forecast.ForecastServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * A fresh temp folder for each test instance; dayFile writes under it and the server answers
     * from it.
     */
    private val folder: File = Files.createTempDirectory("forecasts").toFile()
    private val server = ForecastServer(folder)
    private val homeWidget = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    /**
     * Boot results are asserted from this store, while homeWidget only feeds the settings in.
     */
    private val stored = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Stops the HTTP server after each test so its port is released.
     */
    @After
    fun stop() = server.stop()

    // Today falls from 90 at hour 0 by 3 an hour, tomorrow rises from 20: each hour's value, then its limits.
    // Every minute's value and today's limits are whole numbers in the JSON.
    private val days = listOf(Triple({ h: Int -> 90 - 3 * h }, 30, 60), Triple({ h: Int -> 20 + 3 * h }, 50.0, 80.0))

    /**
     * Writes day d (0 today, 1 tomorrow) for a country code as 1440 minute values, each minute
     * holding its hour's value, so every quarter hour averages to exactly that value; the date
     * comes from the default time zone, so setLocalHour must run first.
     */
    private fun dayFile(country: String, d: Int) {
        val (value, lower, upper) = days[d]
        val minutes = (0 until 1440).joinToString(",") { "${value(it / 60)}" }
        val date = LocalDate.now().plusDays(d.toLong()).format(DateTimeFormatter.ofPattern("yyyy_MM_dd"))
        File(folder, "$country/day_$date.json").apply { parentFile!!.mkdirs() }.writeText(
            """[{"taskFlag":"forecast","data":[$minutes]},{"taskFlag":"lower_limit","data":[$lower]},{"taskFlag":"upper_limit","data":[$upper]}]""")
    }

    /**
     * Picks a whole-hour GMT offset in -12..11 that makes the local hour equal hour; for example,
     * wanting 21 at 03 UTC gives floorMod(30, 24) - 12 = -6, so GMT-6, and 3 - 6 wraps to 21.
     */
    private fun setLocalHour(hour: Int) {
        val offset = Math.floorMod(hour - LocalDateTime.now(ZoneOffset.UTC).hour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(offset)))
    }

    @Test
    fun bootDownloadsBothDaysStoresThemAndRedrawsEveryWidget() {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val ids = listOf(WidgetLarge::class.java to R.layout.widget_large, WidgetMedium::class.java to R.layout.widget_medium,
            WidgetSmall::class.java to R.layout.widget_small).map { (provider, layout) -> manager.createWidget(provider, layout) }
        // The app fills {country} and {date} into this template, and the server maps the path onto
        // folder, so each file must sit at country/day_date.json.
        System.setProperty("forecast.url", "${server.address}/{country}/day_{date}.json")
        // (hour, selectedCountry, its code, color_high, is tomorrow served)
        for ((hour, country, code, high, tomorrow) in listOf(listOf(21, "france", "fr", "blue", true), listOf(0, null, "de", null, false))) {
            // Casts the list's Any elements so the uses below have their types.
            hour as Int; code as String; tomorrow as Boolean
            // A null value removes the key, so the second case has neither selectedCountry nor
            // color_high; commit writes before the boot reads.
            homeWidget.edit().putString("selectedCountry", country as String?).putString("color_high", high as String?).commit()
            // Clears the previous case's files so a tomorrow file from before cannot answer now.
            folder.deleteRecursively()
            setLocalHour(hour)
            dayFile(code, 0)
            if (tomorrow) dayFile(code, 1)
            // Drains pending main-looper work before the boot; the second idle runs the boot
            // handling so its results are stored before the asserts.
            shadowOf(Looper.getMainLooper()).idle()
            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()

            // The begin index counts quarter hours since midnight, so 21:00 gives 84.
            assertEquals(hour * 4, stored.getInt("forecastBeginIndex", -1))
            assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), stored.getString("date", null))
            // Six hourly slots from now, rolling into tomorrow: at 21:00, k = 3 gives h = 24, so
            // times_3 is 00:00 and hour_average_3 is tomorrow's 20%.
            for (k in 0..5) {
                val h = hour + k
                assertEquals("%02d:00".format(h % 24), stored.getString("times_$k", null))
                assertEquals("${days[h / 24].first(h % 24)}%", stored.getString("hour_average_$k", null))
            }
            // With color_high set to blue, this shade replaces green.
            val green = if (high == null) "#1B9850" else "#4675b4"
            // There are 192 tiles, 96 quarters per day, and n % 96 / 4 is the hour. Today's 90 -
            // 3h is above 60 before hour 10 (green), within 30..60 up to hour 20 (yellow) and
            // below 30 after that (red). Tomorrow's 20 + 3h runs the other way against 50..80.
            for (n in 0..191) {
                val band = (n % 96 / 4).let { if (it < 10) 0 else if (it <= 20) 1 else 2 }
                // Without tomorrow's file, its tiles are grey.
                val expected = if (n >= 96 && !tomorrow) "#aaa9a9"
                    else if (n < 96) listOf(green, "#f7be00", "#d83027")[band] else listOf("#d83027", "#f7be00", green)[band]
                assertEquals("tile $n at $hour:00", expected, stored.getString("heatmap_color_tile_$n", null))
            }
            // The ids run large, medium, small; the date is checked on the first two only.
            for ((i, id) in ids.withIndex()) {
                val view = manager.getViewFor(id)
                if (i < 2) assertEquals(stored.getString("date", null), view.findViewById<TextView>(R.id.date)!!.text.toString())
                assertEquals(stored.getString("times_3", null), view.findViewById<TextView>(R.id.hour_label_3)!!.text.toString())
                assertEquals(stored.getString("hour_average_5", null), view.findViewById<TextView>(R.id.percentage_label_5)!!.text.toString())
                // Widget tile 23 shows stored tile begin + 23. At 21:00 that is 107, tomorrow at
                // 02:00, which is red; at 00:00 it is 23, today at 05:00, which is green.
                assertEquals(Color.parseColor(stored.getString("heatmap_color_tile_${hour * 4 + 23}", null)),
                    (view.findViewById<View>(R.id.tile_23)!!.background as ColorDrawable).color)
            }
        }
    }

    @Test
    fun quarterHourAveragesCountMissingMinutesInTheDivisor() {
        // Twenty-five minutes of 10.0, then five nulls, then no entries; only the first three
        // quarters are checked.
        val minutes = List(25) { "10.0" } + List(5) { "null" }
        val forecast = JSONArray("""[{"taskFlag":"actual","data":[${minutes.joinToString(",")}]},
            {"taskFlag":"lower_limit","data":[5.0]},{"taskFlag":"upper_limit","data":[8.0]}]""")
        // 10 over a full quarter is green; 10 for ten minutes of fifteen is 6.67, yellow; no minutes at all is zero, grey.
        assertEquals(listOf("#1B9850", "#f7be00", "#aaa9a9"), Widgets().buildQuarterHourColors(context, forecast, 0).take(3))
    }

    @Test
    fun zeroIsGreyBeforeTheLimitsAndBothLimitsAreYellow() {
        val widgets = Widgets()
        // parseForecasts sets the limits that quarterHourColors compares against, so it has to run
        // first.
        widgets.parseForecasts(JSONArray("""[{"taskFlag":"lower_limit","data":[20.0]},{"taskFlag":"upper_limit","data":[60.0]}]"""))
        // 0 is grey even though it lies under the lower limit 20; 10 is red, values equal to
        // either limit are yellow, and 70, above 60, is green.
        assertEquals(listOf("#aaa9a9", "#d83027", "#f7be00", "#f7be00", "#1B9850"),
            widgets.quarterHourColors(doubleArrayOf(0.0, 10.0, 20.0, 60.0, 70.0), context))
    }
}
