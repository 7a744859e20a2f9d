/*
 * Listeners stay registered for the shadow's lifetime. Each simulateGpsStatus call replaces the
 * stored snapshot before notifying them, so a getGpsStatus made inside a listener already sees the
 * new satellites.
 */
package ru.zenlatec.rootgps;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

// Host gap: Robolectric refuses GpsStatus listeners above SDK 30, which Android allows to apps
// targeting 30 or lower, as this one does. This shadow keeps them and answers getGpsStatus from
// the satellites that the host sets with simulateGpsStatus.
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
  private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
  private GnssStatus gnssStatus = new GnssStatus.Builder().build();

  @Implementation
  protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
    gpsListeners.add(listener);
    return true;
  }

  @Implementation
  protected GpsStatus getGpsStatus(GpsStatus status) {
    // The status argument is ignored, and a fresh GpsStatus with time-to-first-fix 0 is built on
    // each call.
    return GpsStatus.create(gnssStatus, 0);
  }

  public void simulateGpsStatus(GnssStatus status) {
    gnssStatus = status;
    // Iterating over a copy keeps the loop intact if a listener adds another listener during its
    // callback.
    for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners)) {
      listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
  }
}
