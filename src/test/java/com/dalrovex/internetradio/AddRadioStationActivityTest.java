/*
 * Drives AddRadioStationActivity through Robolectric by filling its text fields, pressing its
 * buttons and reading the result intent it sets. The result bundle carries the station as flat
 * extras: urlsCount, then urlN and urlidN for each kept row, plus id, name, genre, countryNumber,
 * desc, site and img. The edit test sends the same keys in and checks that they come back.
 * StartApp binds the play service before each test, and one test then declares the service
 * unbindable so the activity gets no connection.
 */
package com.dalrovex.internetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dalrovex.android.PlayService;

import stubhost.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AddRadioStationActivityTest {
	@Before
	public void bindPlayService() {
		StartApp.bindPlayService();
	}

	/**
	 * Replaces the whole text of the EditText with that id.
	 */
	static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	@Test
	public void saveNeedsANameAndAUrl() {
		AddRadioStationActivity a = Robolectric.buildActivity(AddRadioStationActivity.class).setup().get();
		// With every field empty, the name is checked first, so the toast asks for a name.
		a.findViewById(R.id.saveBtn).performClick();
		assertEquals(a.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
		type(a, R.id.stationNameEditText, "Name");
		// A url of only spaces counts as empty, so saving still fails and no result intent is set.
		type(a, R.id.stationURLEditText1, "   ");
		a.findViewById(R.id.saveBtn).performClick();
		assertEquals(a.getString(R.string.enter_url), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getResultIntent());

		// a new station: its id and its stream's id are made on save
		long before = System.currentTimeMillis();
		// The spaces around the url are trimmed when it is saved.
		type(a, R.id.stationURLEditText1, " http://own.example/a ");
		a.findViewById(R.id.saveBtn).performClick();
		Bundle r = shadowOf(a).getResultIntent().getExtras();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(1, r.getInt("urlsCount"));
		assertEquals("http://own.example/a", r.getString("url0"));
		// Both new ids are no smaller than the clock time read just before the save.
		assertTrue(r.getLong("id") >= before && r.getLong("urlid0") >= before);
	}

	@Test
	public void testPlayWithoutAConnectedServicePlaysNothing() {
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class));
		AddRadioStationActivity a = Robolectric.buildActivity(AddRadioStationActivity.class).setup().get();
		type(a, R.id.stationURLEditText1, "http://own.example/a");
		a.findViewById(R.id.testPlay1).performClick();
		// With no service connection, the play block stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.playBlock).getVisibility());
	}

	@Test
	public void editedStationKeepsItsIdsAndSkipsBlankRows() {
		// An edit intent with three stream rows: station id 77 and stream ids 11, 12 and 13.
		Intent edit = new Intent().putExtra("id", 77L).putExtra("name", "Old").putExtra("urlsCount", 3)
				.putExtra("url0", "http://a").putExtra("urlid0", 11L).putExtra("url1", "http://b").putExtra("urlid1", 12L)
				.putExtra("url2", "http://c").putExtra("urlid2", 13L).putExtra("genre", 2).putExtra("countryNumber", 13)
				.putExtra("desc", "D").putExtra("site", "S").putExtra("img", "I");
		AddRadioStationActivity a = Robolectric.buildActivity(AddRadioStationActivity.class, edit).setup().get();
		assertEquals("http://c", ((EditText) a.findViewById(R.id.stationURLEditText3)).getText().toString());
		// Only three rows are filled, so row four stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.addUrlLayout4).getVisibility());

		// row 2 deleted, row 3 blanked, then a new row: it takes the place of row 2 with an id of its own
		a.findViewById(R.id.deleteUrl2).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.addUrlLayout2).getVisibility());
		type(a, R.id.stationURLEditText3, " ");
		long before = System.currentTimeMillis();
		// The new row reuses the hidden second slot instead of opening a fourth one.
		a.findViewById(R.id.addUrl).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.addUrlLayout2).getVisibility());
		type(a, R.id.stationURLEditText2, "http://d");
		type(a, R.id.stationNameEditText, " New ");
		a.findViewById(R.id.saveBtn).performClick();

		Bundle r = shadowOf(a).getResultIntent().getExtras();
		// Row 2 was deleted and row 3 left blank, so only a and the new d are saved, as rows 0 and
		// 1. Stream a keeps id 11 and d gets a new id.
		assertEquals(2, r.getInt("urlsCount"));
		assertEquals("http://a", r.getString("url0"));
		assertEquals(11L, r.getLong("urlid0"));
		assertEquals("http://d", r.getString("url1"));
		assertTrue(r.getLong("urlid1") >= before);
		assertEquals(77L, r.getLong("id"));
		// The name is trimmed the same way as the url.
		assertEquals("New", r.getString("name"));
		assertEquals(2, r.getInt("genre"));
		assertEquals(13, r.getInt("countryNumber"));
		// The description, site and image pass through unchanged from the edit intent.
		assertEquals("D S I", r.getString("desc") + " " + r.getString("site") + " " + r.getString("img"));
	}
}
