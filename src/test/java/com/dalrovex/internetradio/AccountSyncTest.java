package com.dalrovex.internetradio;

import static com.dalrovex.internetradio.BrowseStationsTest.stationNames;
import static com.dalrovex.internetradio.BrowseStationsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import com.dalrovex.android.CloseDialog;
import com.dalrovex.android.EmailDialog;
import com.dalrovex.android.ServerConnector;
import com.dalrovex.android.StationValues;

import stubhost.StartApp;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
	StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0, "stubs/server/stations.json");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	RadioStationsActivity start() throws Exception {
		StartApp.pointAppAt("http://127.0.0.1:" + server.port());
		StartApp.bindPlayService();
		RadioStationsActivity activity = Robolectric.buildActivity(RadioStationsActivity.class).setup().get();
		waitForRows(activity, 41);
		return activity;
	}

	/** Taps the star of the list's row. */
	static void star(RadioStationsActivity activity, int row) {
		ListView list = activity.getListView();
		list.getAdapter().getView(row, null, list).findViewById(R.id.addFavourite).performClick();
	}

	@Test
	public void chosenAccountSyncsFavouritesWithServer() throws Exception {
		String user = "listener@example.com";
		RadioStationsActivity activity = start();
		// a favourite from before any account is sent nowhere
		star(activity, 1);
		// the user's other device saved stations 1 and 2 (the data's ids) on the server
		HashMap<Long, StationValues> other = new HashMap<>();
		for (long id = 1; id <= 2; id++) {
			other.put(id, new StationValues());
			other.get(id).id = id;
		}
		ServerConnector.getInstance().addFavourites(other, "p", "1", user, "d", null);
		StartApp.waitUntil(() -> server.received("/addFavouritesForUser").size() == 1);

		// the e-mail button starts the account chooser; the account chosen there becomes the user's e-mail
		TextView email = activity.findViewById(R.id.email);
		email.performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, user));
		assertEquals(user, email.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sync).getVisibility());
		assertEquals(user, activity.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0).getString("userEmail", null));

		// sync uploads the local favourite and loads the server's list back into the favourites
		activity.findViewById(R.id.sync).performClick();
		waitForRows(activity, 4);
		assertTrue(server.received("/addFavouritesForUser").get(1).contains("\"ids\":[27]"));
		List<String> favs = stationNames(activity);
		assertTrue(favs.toString(), favs.contains("Outback Alternative Pulse") && favs.contains("Maple Hip Hop Vibe") && favs.contains("Maple Folk Hits"));
		assertEquals(1, server.received("/getStationsByIds").size());

		// with an e-mail set, removing a favourite and adding one tell the server
		star(activity, 1);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialogYesBtn).performClick();
		StartApp.waitUntil(() -> server.received("/deleteFavouriteForUser").size() == 1);
		assertTrue(server.received("/deleteFavouriteForUser").get(0).contains("\"id\":2,"));
		activity.findViewById(R.id.menu_all_stations).performClick();
		StartApp.waitUntil(() -> activity.getListView().getAdapter().getCount() > 40);
		star(activity, 2);
		StartApp.waitUntil(() -> server.received("/addFavouritesForUser").size() == 3);
		String ids = new JSONObject(server.received("/addFavouritesForUser").get(2)).getJSONArray("ids").toString();
		assertTrue(ids, ids.contains("54") && ids.contains("27"));

		// a sync that cannot reach the server says so
		server.stop();
		activity.findViewById(R.id.sync).performClick();
		StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CloseDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emailDialogVerifiesAddressWithCode() throws Exception {
		String user = "hand@example.com";
		RadioStationsActivity activity = start();
		// a device with no account chooser: its intent finds no activity, so the e-mail dialog opens
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.email).performClick();
		EmailDialog dialog = (EmailDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.emailEditText.setText("not an address");
		dialog.saveBtn.performClick();
		assertEquals(View.VISIBLE, dialog.wrongEmailNote.getVisibility());
		assertEquals(View.GONE, dialog.verifyEditText.getVisibility());

		// a good address asks the server to mail a code and switches to the code field
		dialog.emailEditText.setText(user);
		dialog.saveBtn.performClick();
		assertEquals(View.VISIBLE, dialog.verifyEditText.getVisibility());
		assertEquals(View.VISIBLE, dialog.verifyBtn.getVisibility());
		StartApp.waitUntil(() -> server.lastVerificationCode(user) != null);

		// an empty code is refused here, a wrong one by the server
		dialog.verifyBtn.performClick();
		assertEquals(View.VISIBLE, dialog.wrongCodeNote.getVisibility());
		assertTrue(server.received("/ve").isEmpty());
		dialog.wrongCodeNote.setVisibility(View.GONE);
		dialog.verifyEditText.setText("x" + server.lastVerificationCode(user));
		dialog.verifyBtn.performClick();
		StartApp.waitUntil(() -> dialog.wrongCodeNote.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, dialog.wrongCodeNote.getVisibility());

		// the right code sets the e-mail
		dialog.verifyEditText.setText(server.lastVerificationCode(user));
		dialog.verifyBtn.performClick();
		StartApp.waitUntil(() -> !dialog.isShowing());
		assertEquals(user, ((TextView) activity.findViewById(R.id.email)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sync).getVisibility());

		// opened again it offers to change the e-mail; close dismisses it
		activity.findViewById(R.id.email).performClick();
		EmailDialog again = (EmailDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, again.changeEmail.getVisibility());
		again.closeBtn.performClick();
		assertFalse(again.isShowing());
	}
}
