/*
 * Drives MyCamera's camera screen under Robolectric, with device() planting GPS, an accelerometer,
 * a device ID, a 42% battery, saved FolderP and DevInfo, and three picture sizes before each test
 * builds the activity. The helpers feed events in the order a phone would: satellites() sends a
 * GnssStatus through ShadowGpsLocationManager, fix() delivers a GPS location, tilt() an
 * accelerometer reading, and tap() clicks the shutter and returns the toast. ready() meets the
 * three conditions the refusal messages name: 10 used satellites, two matching fixes and gravity
 * along x. The private fields mCamera and soundPool are read by reflection.
 */
package ru.zenlatec.rootgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Экран камеры после регистрации (FolderP уже записан): устройство играет Robolectric
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
  /**
   * These are exact binary fractions, so the DMS seconds come out without rounding: 0.75390625×60
   * = 45.234375 gives 45', and 0.234375×60 = 14.0625″. For the longitude, 0.6171875×60 = 37.03125
   * gives 37', and 0.03125×60 = 1.875″.
   */
  private static final double LAT = 55.75390625, LON = 37.6171875;
  private final Context context = RuntimeEnvironment.getApplication();
  private final LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  /**
   * device() registers this sensor with the SensorManager so the activity can find it, and tilt()
   * sends its readings.
   */
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private ActivityController<MyCamera> controller;
  private MyCamera activity;

  @Before
  public void device() {
    // GPS is on by default; gpsOffSendsToLocationSettings turns it off again before start().
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(sensors).addSensor(accelerometer);
    shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    // The broadcast is sticky, so a later registerReceiver(null, ...) gets it back: level 42 of
    // 100 is the 42% the battery test expects.
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    // A non-empty FolderP lets start() skip the registration dialog, and DevInfo shows up in
    // tvInfo after the device ID.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("FolderP", "a1b2c3").putString("DevInfo", "Nexus 5").commit();
    // камера отдает 2048, 1600 и 1024 точек в ширину
    Camera.open(0).getParameters().set("picture-size-values", "2048x1536,1600x1200,1024x768");
  }

  private void start() {
    // setup() runs create through resume and makes the window visible, so views can be found right
    // after.
    controller = Robolectric.buildActivity(MyCamera.class).setup();
    activity = controller.get();
  }

  private Camera camera() {
    return ReflectionHelpers.getField(activity, "mCamera");
  }

  /**
   * Robolectric does not create the surface on its own, so every callback on the preview's fake
   * holder is fired by hand. The preview is the first child of camera_preview.
   */
  private void surfaceCreated() {
    SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
  }

  /**
   * Makes twelve GPS satellites, and svid 1 to used are flagged as used in fix. satellites(9)
   * therefore gives 9, one short of the 10 the refusal asks for.
   */
  private void satellites(int used) {
    GnssStatus.Builder status = new GnssStatus.Builder();
    for (int svid = 1; svid <= 12; svid++) {
      // The arguments are constellation, svid, C/N0 30 dB-Hz, elevation 45°, azimuth 90°,
      // ephemeris, almanac and usedInFix, then no carrier frequency and no baseband C/N0.
      status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= used, false, 0, false, 0);
    }
    ((ShadowGpsLocationManager) shadowOf(gps)).simulateGpsStatus(status.build());
  }

  private void fix(double lat, double lon) {
    // Advancing the paused looper by 3 s moves SystemClock too, so each fix carries a later
    // elapsed-realtime stamp, and delayed work due by then runs first.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    // This 3 m accuracy is what tvGPS prints as the GPS-reported 3.0 m.
    location.setAccuracy(3);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(gps).simulateLocation(location);
    // Runs whatever the location delivery posted to the main thread before the caller checks the
    // views.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void tilt(float x, float y) {
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0}).setTimestamp(1).build());
  }

  private String tap() {
    activity.findViewById(R.id.button_capture).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }

  private void ready() {
    start();
    // 10 is the smallest count that passes, per the "9 из 10" refusal.
    satellites(10);
    tilt(9.8f, 0);
    // Two identical fixes make the position spread 0, which tvGPS shows as 0.0 m.
    fix(LAT, LON);
    fix(LAT, LON);
  }

  private static int background(View button) {
    // Gives the resource id the button's background was created from, for example R.drawable.red
    // or R.drawable.green.
    return shadowOf(button.getBackground()).getCreatedFromResId();
  }

  @Test
  public void gpsOffSendsToLocationSettings() {
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    start();
    assertEquals("Необходимо включить GPS!", ShadowToast.getTextOfLatestToast());
    // With GPS off, the activity opens location settings, closes itself and does not keep the wake
    // lock.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(activity.isFinishing());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void cameraIsOpenedWithMiddlePictureSizeAndReleasedOnPause() {
    start();
    Camera camera = camera();
    // The camera offered widths 2048, 1600 and 1024; the middle size, 1600x1200, is set.
    Camera.Size size = camera.getParameters().getPictureSize();
    assertEquals(1600, size.width);
    assertEquals(1200, size.height);
    surfaceCreated();
    assertTrue(shadowOf(camera).isPreviewing());
    controller.pause();
    assertTrue(shadowOf(camera).isReleased());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // A surface created after pause meets the released camera, and the failure is reported as a
    // toast.
    surfaceCreated();
    assertEquals("Невозможно подключиться к камере!", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void gpsModeNeedsNoRegistrationAndKeepsPartialWakeLock() {
    // GPS mode with an empty FolderP still shows no dialog, and pause keeps the wake lock tagged
    // RunGPS.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("TypeProg", true).putString("FolderP", "").commit();
    start();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    controller.pause();
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertEquals("RunGPS", shadowOf(lock).getTag());
  }

  @Test
  public void refusedShotsSayWhy() {
    start();
    satellites(9);
    // With only 9 used satellites, the button is already red before any tap.
    assertEquals(R.drawable.red, background(activity.findViewById(R.id.button_capture)));
    assertEquals("Недостаточно спутников(9 из 10)!", tap());
    satellites(10);
    fix(LAT, LON);
    // The second fix lies 0.001° north. At 111226 m per degree (the RastAB figure below), that is
    // about 111 m, the accuracy the refusal reports.
    fix(LAT + 0.001, LON);
    assertEquals("Точность местоположения 111м!", tap());
    tilt(9.0f, 4.0f);
    // Repeating LAT+0.001 makes the last two fixes match, which leaves the tilt as the only failed
    // condition.
    fix(LAT + 0.001, LON);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.ivStop).getVisibility());
    assertEquals(R.drawable.red, background(activity.findViewById(R.id.button_capture)));
    assertEquals("Неправильное положение устройства!", tap());
    // None of the refused taps reached the camera, since autofocus was never requested.
    assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
  }

  @Test
  public void readyButtonTurnsGreenAndFocuses() {
    ready();
    assertEquals(View.GONE, activity.findViewById(R.id.ivStop).getVisibility());
    assertEquals(R.drawable.green, background(activity.findViewById(R.id.button_capture)));
    // The line shows 10 used satellites, a 0.0 m spread from the two equal fixes, and the 3 m
    // accuracy set in fix().
    assertEquals("Количество активных спутников 10 Точность: 0.0м/по данным GPS: 3.0м",
        ((TextView) activity.findViewById(R.id.tvGPS)).getText().toString());
    tap();
    // A tap in the ready state starts autofocus.
    assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
  }

  @Test
  public void photoIsSavedWithFixInExif() throws Exception {
    ready();
    SoundPool sound = ReflectionHelpers.getField(activity, "soundPool");
    // Marks the shutter sound as loaded, so that its later play is recorded by the shadow.
    shadowOf(sound).notifyResourceLoaded(R.raw.sound, true);
    shadowOf(Looper.getMainLooper()).idle();
    // Volume-down is consumed (it returns true) and acts like the shutter button, starting
    // autofocus.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    Camera camera = camera();
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    // Successful focus leads the activity to take the picture, which is why the shutter and JPEG
    // callbacks below are set on the camera.
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    // камера снимает: звук затвора, затем JPEG
    ReflectionHelpers.<Camera.ShutterCallback>getField(camera, "mShutterCallback").onShutter();
    assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.sound));
    // The preview is stopped by the time the shutter fires, and it is restarted once the JPEG is
    // saved (checked at the end).
    assertFalse(shadowOf(camera).isPreviewing());
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // Encodes a JPEG at quality 90 whose size matches the chosen 1600x1200 picture size.
    Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    ReflectionHelpers.<Camera.PictureCallback>getField(camera, "mJpegCallback").onPictureTaken(jpeg.toByteArray(), camera);

    File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Geofoto").listFiles();
    assertEquals(1, photos.length);
    // The name is IMG_, then eight digits, an underscore and six digits, then _S plus the file's
    // byte length. For example, a 12345-byte photo ends in _S12345.jpg.
    assertTrue(photos[0].getName(), photos[0].getName().matches("IMG_\\d{8}_\\d{6}_S" + photos[0].length() + "\\.jpg"));
    ExifInterface exif = new ExifInterface(photos[0].getPath());
    // Latitude is written as rationals for degrees, minutes and seconds×10000, with the sign moved
    // into the N/S reference.
    assertEquals("55/1,45/1,140625/10000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
    assertEquals("37/1,37/1,18750/10000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
    assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
    assertEquals("Geo Foto", exif.getAttribute(ExifInterface.TAG_COPYRIGHT));
    // The description is the MD5 of the latitude and longitude strings joined directly, followed
    // by YOUR_SALT.
    assertEquals(RegistrationTest.md5("55/1,45/1,140625/1000037/1,37/1,18750/10000YOUR_SALT"),
        exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
    assertTrue(shadowOf(camera).isPreviewing());
  }

  @Test
  public void batteryLevelIsShown() throws Exception {
    start();
    TextView level = activity.findViewById(R.id.tvBattLevel);
    // Waits up to 250 rounds of 20 ms (5 s) for the first reading to arrive from the timer thread
    // and run on the main looper.
    for (int i = 0; i < 250 && level.getText().length() == 0; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("42%", level.getText().toString());
    assertEquals(42, ((ProgressBar) activity.findViewById(R.id.pbBattLevel)).getProgress());
    // таймер идет в своем потоке, а виды меняет только поток интерфейса
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    // UpdateBattery is an inner class, so it needs the activity instance. It is joined before the
    // check, so the unchanged 42 below shows the view change was posted rather than made on that
    // thread.
    Thread timer = new Thread(activity.new UpdateBattery());
    timer.start();
    timer.join();
    assertEquals(42, ((ProgressBar) activity.findViewById(R.id.pbBattLevel)).getProgress());
    shadowOf(Looper.getMainLooper()).idle();
    // The bar reaches 80 only after the main looper runs the posted update.
    assertEquals(80, ((ProgressBar) activity.findViewById(R.id.pbBattLevel)).getProgress());
  }

  @Test
  public void infoLineShowsImeiAndDevice() {
    start();
    // Shows the device ID from device(), then " | " and DevInfo.
    assertEquals("IMEI: 356938035643809 | Nexus 5", ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString());
  }

  @Test
  public void coordinatesAndDistances() {
    // ToDMS and RastAB work on a bare instance that has not been through the lifecycle.
    MyCamera calc = new MyCamera();
    assertEquals("55/1,45/1,140625/10000", calc.ToDMS(LAT));
    assertEquals("55/1,45/1,140625/10000", calc.ToDMS(-LAT));// юг и запад: знак в ..._REF
    // The arguments run longitude, latitude, longitude, latitude, so one degree of latitude at
    // longitude 37 is 111226 m.
    assertEquals(111226, calc.RastAB(37, 55, 37, 56), 0);
    assertEquals(0, calc.RastAB(LON, LAT, LON, LAT), 0);
    // 120° along the equator gives 13347151 m, which matches a sphere of about 6372.8 km radius
    // (13347151 ÷ 2π/3).
    assertEquals(13347151, calc.RastAB(0, 0, 120, 0), 0);
  }
}
