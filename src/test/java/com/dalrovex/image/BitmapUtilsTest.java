/*
 * Checks that BitmapUtils returns null for camera and edit results that carry no data URI and no
 * usable action. It also checks that an edit result whose action is a URI string gives back that
 * URI.
 */
package com.dalrovex.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

	@Test
	public void resultsWithoutADataUriOrAnActionGiveNoPath() {
		// The activity is only built, with no lifecycle calls, and serves as the context.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Intent extrasOnly = new Intent().putExtra("note", "no image");
		assertNull(BitmapUtils.getCameraResult(activity, extrasOnly, false));
		assertNull(BitmapUtils.getEditResult(activity, null));
		assertNull(BitmapUtils.getEditResult(activity, new Intent()));
		// an action other than inline-data is the image's URI
		assertEquals(Uri.parse("content://media/1"), BitmapUtils.getEditResult(activity, new Intent("content://media/1")));
	}
}
