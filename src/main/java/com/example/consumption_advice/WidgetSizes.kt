package com.example.consumption_advice

// The three widget sizes; each one's onReceive redraws every placed widget of all sizes.
class WidgetLarge : Widgets()
/**
 * None of the sizes overrides anything, so they differ only by class.
 */
class WidgetMedium : Widgets()
class WidgetSmall : Widgets()
