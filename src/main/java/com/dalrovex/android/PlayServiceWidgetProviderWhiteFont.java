/*
 * Widget provider that keeps the black-font provider's behaviour but supplies the white-font
 * layout, both through the layout() override and through the static updateAppWidget entry point.
 */
package com.dalrovex.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.dalrovex.internetradio.R;

public class PlayServiceWidgetProviderWhiteFont extends PlayServiceWidgetProviderBlackFont {

	@Override
	int layout() {
		return R.layout.widget_white_font;
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			String station, String status, boolean playing) {
		// A static method cannot reach the layout() override, so the white-font layout is passed
		// here explicitly.
		draw(context, appWidgetManager, appWidgetId, R.layout.widget_white_font, station, status, playing);
	}
}
