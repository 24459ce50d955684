/*
 * Renders what a user would see. Two days of minute forecasts for de are served locally, one
 * widget of each size is placed, and a boot broadcast fills them. Each widget's labels are then
 * printed and its view is drawn to a PNG under target. Nothing is asserted; the printed lines and
 * pictures are there to be looked at.
 */
package com.example.consumption_advice

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import forecast.ForecastServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The host's part: serves two days of forecasts, places one widget of each size, boots, and shows the widgets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreen {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val folder = Files.createTempDirectory("forecasts").toFile()
        // Today swings between 10 and 90 every eight hours, tomorrow climbs from 5 to 97; each with its own limits.
        for ((d, day) in listOf(Triple(40.0, 60.0) { m: Int -> 50 + 40 * Math.sin(m / 240.0 * Math.PI) },
                Triple(30.0, 70.0) { m: Int -> 5 + m / 15.6 }).withIndex()) {
            // Day 0 is today and day 1 tomorrow, in the yyyy_MM_dd form that the served path must
            // match.
            val date = LocalDate.now().plusDays(d.toLong()).format(DateTimeFormatter.ofPattern("yyyy_MM_dd"))
            val minutes = (0 until 1440).joinToString(",") { "%.1f".format(day.third(it)) }
            // Written under de because no selectedCountry is stored, and BootTest shows the app
            // then asks for de.
            File(folder, "de/day_$date.json").apply { parentFile!!.mkdirs() }.writeText(
                """[{"taskFlag":"forecast","data":[$minutes]},{"taskFlag":"lower_limit","data":[${day.first}]},{"taskFlag":"upper_limit","data":[${day.second}]}]""")
        }
        // Started once the files exist; it reads them from folder on each request.
        val server = ForecastServer(folder)
        System.setProperty("forecast.url", "${server.address}/{country}/day_{date}.json")

        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val widgets = mapOf("large" to manager.createWidget(WidgetLarge::class.java, R.layout.widget_large),
            "medium" to manager.createWidget(WidgetMedium::class.java, R.layout.widget_medium),
            "small" to manager.createWidget(WidgetSmall::class.java, R.layout.widget_small))
        // Idling before and after the broadcast lets the boot handling fetch both days before the
        // server is stopped.
        shadowOf(Looper.getMainLooper()).idle()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()

        for ((size, id) in widgets) {
            val view = manager.getViewFor(id)
            // Looks up the six label views by resource name, prefix plus index, and joins their
            // texts with spaces.
            fun texts(prefix: String) = (0..5).joinToString(" ") {
                view.findViewById<TextView>(view.resources.getIdentifier("$prefix$it", "id", context.packageName))!!.text }
            // A size without a date view prints a dash in its place.
            println("$size: date ${view.findViewById<TextView>(R.id.date)?.text ?: "-"} | ${texts("hour_label_")} | ${texts("percentage_label_")}")
            // Exactly 720 px wide, with the height left to the layout, so each size gets its
            // natural height.
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            // Drawing needs a laid-out view; this places the children at the measured size.
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and PNG, being lossless, ignores the
            // quality 100.
            File("target/widget_$size.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("pictures: target/widget_large.png, target/widget_medium.png, target/widget_small.png")
    }
}
