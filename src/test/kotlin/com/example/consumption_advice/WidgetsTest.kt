/*
 * Drives the three widget sizes through broadcasts on Robolectric's shadow widget manager and
 * checks the drawn views against HomeWidgetPreferences. An update redraws every size from the
 * stored keys, and a widget placed before any data shows defaults. Shutdown overwrites the keys
 * with placeholders, and a tap opens MainActivity. Widgets are placed per test with place(), and
 * broadcast() drains the main looper on both sides of each intent so receivers have finished
 * before views are read. The last two tests call the colour and country helpers directly.
 */
package com.example.consumption_advice

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(context))
    private val homeWidget = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /**
     * Returns the ids in the order large, medium, small, which the tests destructure.
     */
    private fun place(): List<Int> = listOf(
        WidgetLarge::class.java to R.layout.widget_large,
        WidgetMedium::class.java to R.layout.widget_medium,
        WidgetSmall::class.java to R.layout.widget_small,
    ).map { (provider, layout) -> manager.createWidget(provider, layout) }

    /**
     * The idle before runs earlier queued work, such as placement; the idle after runs the
     * receiver.
     */
    private fun broadcast(action: String) {
        shadowOf(Looper.getMainLooper()).idle()
        context.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()
    /**
     * Null when the flag view holds no bitmap drawable; otherwise the width shows which PNG was
     * loaded.
     */
    private fun View.flagWidth(): Int? = (findViewById<ImageView>(R.id.flag)!!.drawable as BitmapDrawable?)?.bitmap?.width
    /**
     * Reads a view's background colour as an ARGB int.
     */
    private fun View.color(id: Int): Int = (findViewById<View>(id)!!.background as ColorDrawable).color

    @Test
    fun updateRedrawsEachSizeFromHomeWidgetPreferences() {
        val ids = place()
        val flag = File.createTempFile("flag", ".png")
        // A 3 by 2 bitmap, so a width of 3 later proves this file was loaded.
        flag.outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val editor = homeWidget.edit().putString("date", "12.12.2026").putString("widgetFlag", flag.path)
            .putString("title_text", "Ampel").putString("today_text", "Heute").putString("tomorrow_text", "Morgen")
            .putInt("forecastBeginIndex", 40)
        for (i in 0..5) editor.putString("times_$i", "1$i:00").putString("hour_average_$i", "${i}0%")
        // Tile n's blue channel is n, and 191 still fits in two hex digits, so a drawn colour
        // names the stored tile it came from.
        for (n in 0..191) editor.putString("heatmap_color_tile_$n", "#0000%02x".format(n))
        editor.commit()
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE)

        val (large, medium, small) = ids.map { manager.getViewFor(it) }
        for (widget in listOf(large, medium, small)) {
            assertEquals("12:00", widget.text(R.id.hour_label_2))
            assertEquals("50%", widget.text(R.id.percentage_label_5))
            // Opaque black plus the blue channel: tile_0 shows stored tile 40 (the begin index)
            // and tile_23 shows 63.
            assertEquals(0xff000000.toInt() + 40, widget.color(R.id.tile_0))
            assertEquals(0xff000000.toInt() + 63, widget.color(R.id.tile_23))
        }
        // Date, headline and flag are checked on large and medium only.
        for (widget in listOf(large, medium)) {
            assertEquals("12.12.2026", widget.text(R.id.date))
            assertEquals("Ampel", widget.text(R.id.headline))
            assertEquals(3, widget.flagWidth())
        }
        // Large shows both days in full: heatmap_0 tiles map to stored tiles 0..95 without the
        // begin offset, and heatmap_1 maps to 96..191, so day 1's tile 95 is stored tile 191.
        assertEquals("Heute", large.text(R.id.heatmap_0_headline))
        assertEquals("Morgen", large.text(R.id.heatmap_1_headline))
        assertEquals(0xff000000.toInt() + 5, large.color(R.id.heatmap_0_tile_5))
        assertEquals(0xff000000.toInt() + 96 + 95, large.color(R.id.heatmap_1_tile_95))

        // a flag path to a missing file keeps the old image
        homeWidget.edit().putString("widgetFlag", File(flag.parent, "missing.png").path).putString("date", "13.12.2026").commit()
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // The date still updates while the flag keeps its 3 px width.
        assertEquals("13.12.2026", manager.getViewFor(ids[0]).text(R.id.date))
        assertEquals(3, manager.getViewFor(ids[0]).flagWidth())
    }

    @Test
    fun widgetPlacedBeforeAnyDataDrawsDefaults() {
        // Placing the widgets alone draws them; no update is broadcast here.
        val (large, medium, small) = place().map { manager.getViewFor(it) }
        assertEquals("Power traffic light", large.text(R.id.headline))
        assertEquals("Tomorrow", large.text(R.id.heatmap_1_headline))
        assertEquals(null, medium.flagWidth())
        assertEquals("00:00", small.text(R.id.hour_label_0))
        assertEquals("%", small.text(R.id.percentage_label_5))
        // The default tile grey is #a9a9a9, not the #aaa9a9 that colorToHex gives for grey.
        assertEquals(0xffa9a9a9.toInt(), small.color(R.id.tile_23))
    }

    @Test
    fun shutdownWritesPlaceholders() {
        homeWidget.edit().putString("date", "12.12.2026").putString("times_5", "17:00").putString("hour_average_0", "50%")
            .putString("heatmap_color_tile_191", "#1B9850").commit()
        // Apart from the date's Loading..., these placeholders match what a widget placed before
        // any data shows.
        broadcast(Intent.ACTION_SHUTDOWN)
        assertEquals("Loading...", homeWidget.getString("date", null))
        assertEquals("00:00", homeWidget.getString("times_5", null))
        assertEquals("%", homeWidget.getString("hour_average_0", null))
        assertEquals("#a9a9a9", homeWidget.getString("heatmap_color_tile_191", null))
    }

    @Test
    fun tapOnAnySizeOpensTheApp() {
        // nextStartedActivity takes one started intent per pass, so each size is checked on its
        // own click.
        for (id in place()) {
            manager.getViewFor(id).findViewById<View>(R.id.layout_parent)!!.performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun colorNamesMapToHex() {
        val widgets = Widgets()
        // An unknown name such as purple falls back to the grey hex.
        assertEquals(listOf("#aaa9a9", "#d83027", "#f7be00", "#1B9850", "#aaa9a9"),
            listOf("grey", "red", "yellow", "green", "purple").map { widgets.colorToHex(it, context) })
        // With color_high set to blue, green maps to the blue hex.
        homeWidget.edit().putString("color_high", "blue").commit()
        assertEquals("#4675b4", widgets.colorToHex("green", context))
    }

    @Test
    fun countryNamesMapToCodes() {
        // Spain has no code of its own and maps to de, as germany does.
        assertEquals(listOf("fr", "ch", "at", "de", "de"),
            listOf("france", "switzerland", "austria", "germany", "spain").map { Widgets().countryCode(it) })
    }
}
