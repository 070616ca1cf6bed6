/*
 * Holds one server reply, filled by Gson through the public fields; ServerConnector builds failed
 * replies with the constructor, leaving only ex set.
 */
package com.dalrovex.android;

import java.util.ArrayList;

public class ServerResponse {

    public SettingsFromServer settingsFromServer;
    public StationValues[] stations;
    public ArrayList<Long> newStationsIds;
    public Exception ex;

    public ServerResponse(StationValues[] stations, SettingsFromServer settingsFromServer, Exception ex) {
        this.stations=stations;
        this.settingsFromServer = settingsFromServer;
        this.ex=ex;
    }
}
