/*
 * Drives MyCamera's first-start registration against a real Apache FtpServer started in-process on
 * the activity's Port. The client logs in as NameP with a per-test password into a temporary home
 * folder. A number counts as registered when that home holds a folder named by the MD5 of the ten
 * digits plus YOUR_SALT; then the name is saved as FolderP and the camera layout appears. Each
 * check types into the latest AlertDialog, clicks OK, idles the main looper, and reads the dialog
 * shown afterwards, whose tvErr holds the refusal.
 */
package ru.zenlatec.rootgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

// Регистрация номера телефона на FTP-сервере этой машины (Apache FtpServer на порту программы)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
public class RegistrationTest {
  private static final String NUMBER = "9161234567";
  @Rule public TemporaryFolder home = new TemporaryFolder();
  private FtpServer server;
  private MyCamera activity;

  @Before
  public void start() {
    Context context = RuntimeEnvironment.getApplication();
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    activity = Robolectric.buildActivity(MyCamera.class).setup().get();
  }

  @After
  public void stopServer() {
    if (server != null) server.stop();
  }

  static String md5(String text) throws Exception {
    // Gives lower-case hex MD5 of the platform-default bytes, padded to 32 digits because
    // BigInteger drops leading zeros. CameraScreenTest reuses it for the EXIF description.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
  }

  private void startServer(String password) throws Exception {
    // Restarting replaces the server, so one test can switch passwords on the same port;
    // stopServer closes the last one.
    if (server != null) server.stop();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setPort(activity.Port);
    factory.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName(activity.NameP);
    user.setPassword(password);
    // The home is the rule's temporary folder, which JUnit removes after each test, so folders
    // made there do not leak between tests.
    user.setHomeDirectory(home.getRoot().getAbsolutePath());
    users.save(user);
    factory.setUserManager(users);
    server = factory.createServer();
    server.start();
  }

  private AlertDialog enter(String number) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.etNomTel)).setText(number);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // After the click, the latest dialog is a new one when the app asks again, or the same one
    // otherwise.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String error(AlertDialog dialog) {
    // Fails unless the dialog is still open, then returns its tvErr text.
    assertTrue(dialog.isShowing());
    return ((TextView) dialog.findViewById(R.id.tvErr)).getText().toString();
  }

  @Test
  public void firstStartAsksForPhoneNumber() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertNotNull(dialog.findViewById(R.id.etNomTel));
    // The wake lock is already taken while the registration prompt is up.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void registeredNumberOpensCamera() throws Exception {
    // Creates the folder the server must hold for this number: the MD5 of the number without +7,
    // followed by YOUR_SALT.
    String folder = md5(NUMBER + "YOUR_SALT");
    assertTrue(new File(home.getRoot(), folder).mkdir());
    startServer(activity.PassP);
    enter("+7" + NUMBER);
    assertEquals(folder, PreferenceManager.getDefaultSharedPreferences(activity).getString("FolderP", ""));
    assertNotNull(activity.findViewById(R.id.button_capture));
  }

  @Test
  public void shortNumberAsksAgain() {
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    // Nine digits give the number error, not the connection error, even though no server runs
    // here.
    AlertDialog again = enter("916123456");
    assertNotSame(first, again);
    assertEquals("Неверно указан номер!", error(again));
  }

  @Test
  public void serverRepliesAreShownAndAskedAgain() throws Exception {
    // With no server, the connect fails. A wrong password then gives the update message, and a
    // good login without the folder gives the not-registered message.
    assertTrue(error(enter("8" + NUMBER)).startsWith("Нет соединения с сервером!"));
    startServer("другой пароль");
    assertTrue(error(enter("8" + NUMBER)).startsWith("Необходимо обновить программу!"));
    startServer(activity.PassP);
    assertEquals("Данный номер не зарегистрирован!", error(enter("8" + NUMBER)));
    // FolderP stays empty after every refusal.
    assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("FolderP", ""));
  }

  @Test
  public void cancelFinishes() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Cancel on the prompt closes the activity.
    assertTrue(activity.isFinishing());
  }
}
