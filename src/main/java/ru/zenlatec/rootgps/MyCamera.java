/*
 * Runs a landscape-only camera screen that allows a photo only when GPS and device tilt meet
 * strict limits, then stamps the photo with a logo, GPS EXIF data and a hash and saves it under
 * DCIM. onCreate chooses between a registration dialog, which probes an FTP server using a hashed
 * phone number as the folder name, and Preparing, which sets up GPS, satellite status, the
 * accelerometer, sound, the battery timer and the preview surface. onResume opens and configures
 * the camera, and surfaceCreated starts the preview on it. Location fixes, satellite counts and
 * accelerometer readings update shared fields that PhotoYES checks. A capture button or volume key
 * press goes through getFotos to autofocus, takePicture and onPictureTaken.
 */
package ru.zenlatec.rootgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyCamera extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback, SensorEventListener {
  /**
   * Subfolder of the public DCIM directory that getOutputMediaFile creates on demand and writes
   * every photo into.
   */
  private static final String Dir = "Geofoto";//Название папки, куда подкладывать фотки
  private Camera mCamera;
  private CameraPreview mCameraPreview;
  private PowerManager.WakeLock wl;
  /**
   * Latest GPS fix, written by MyLocationListener; ShowButton clears it when a photo is not
   * allowed, unless LocLock holds it during a capture.
   */
  private Location Loc = null;
  private int soundID;//Переменная, сод-я номер звука в нашей программе
  private SoundPool soundPool;//Объект, описывающий опции плеера, воспроизводящего музыку
  /**
   * Satellites used in the current fix; PhotoYES requires at least 10 of them.
   */
  private int KolSp = 0;
  /**
   * All satellites reported in the last status event, whether or not they are used in the fix.
   */
  private int KolSpV = 0;
  /**
   * Coordinates of the previous fix, starting at 0,0, so the first fix measures its distance from
   * that point and gives a huge TekRast.
   */
  private double PredLon = 0;
  private double PredLat = 0;
  /**
   * Coordinates copied from Loc only at the moment PhotoYES passes, so the EXIF data matches the
   * position that allowed the shot.
   */
  private double TekLon = 0;
  private double TekLat = 0;
  /**
   * Distance in metres between the last two fixes, used as the accuracy measure; 1000000 marks
   * "not known yet" and makes PhotoYES print "?".
   */
  private double TekRast = 1000000;
  Camera.ShutterCallback CSh;
  /**
   * Set by the SoundPool load callback; the shutter sound plays only once this is true.
   */
  boolean loaded = false;
  /**
   * True from getFotos until onPictureTaken finishes, so ShowButton does not null Loc in the
   * middle of a capture.
   */
  boolean LocLock = false;
  SurfaceHolder surfaceHolder;          //view
  private SurfaceView preview;
  ImageView iStop;
  Sensor mAccelerometerSensor;
  SensorManager mSensorManager;
  private ImageButton captureButton;
  TextView tvBattLevel, tGPS, tInfo;
  ProgressBar pbBattLevel;
  public Share Sh;
  /**
   * Mode flag read in onCreate: when false, the registration flow and stored FTP folder are used;
   * when true, Preparing runs directly and onPause keeps a partial wake lock.
   */
  boolean GPS_ON;
  Handler h;
  Timer T;
  GpsStatus.Listener GpsL;
  public SharedPreferences prefs;
  private LinearLayout CamLL;
  private LocationManager myGPS;
  private MyLocationListener mylocationlistener;
  public final String Site = "ftp.geofoto.example";
  public final int Port = 21;
  public String NameP = "YOUR_FTP_USER";
  public String PassP = "YOUR_FTP_PASSWORD";
  /**
   * FTP folder name, which is the MD5 of the phone number; an empty value means registration has
   * not been completed.
   */
  public String FolderP = "";
  FTPClient mFTP = new FTPClient();
  FrameLayout fl;
  /**
   * HTML error text shown in the next registration dialog, set by the previous failed attempt.
   */
  private String tErrReg = "";
  
  /**
   * Stored preferences replace the field defaults only when they are non-empty; the user name and
   * password are read only when GPS_ON is true.
   */
  private void GetSettings(){
    if (GPS_ON) {
      if (!prefs.getString("NameP",NameP).equals("")) NameP = prefs.getString("NameP",NameP);
      if (!prefs.getString("PassP",PassP).equals("")) PassP = prefs.getString("PassP",PassP);      
    }
    if (!prefs.getString("FolderP",FolderP).equals("")) FolderP = prefs.getString("FolderP",FolderP);
  }
  
  /**
   * Runs the steps connect, login and change directory in order, and each step runs only if the
   * one before it left Rez at 1. The returned code tells which step failed: 2 connect, 3 login, 4
   * folder. Network errors are caught, so the caller sees only the code. This runs on the calling
   * thread, which for the dialog is the UI thread.
   */
  public int ConnectFTP(String Folder) {
    int Rez = 1;//1-все ок  2 -не сконнектился  3 - не логинится  4 - проблема с папкой
    String Err ="";
    try {
      mFTP.setPassive(true);
      mFTP.connect(Site, Port);
    } catch (NetworkOnMainThreadException e) {
      e.printStackTrace(); Rez = 2;Err+= e.getMessage();
    } catch (IllegalStateException e) {
      Rez = 2; e.printStackTrace();Err+= e.getMessage();
    } catch (IOException e) {
      Rez = 2; e.printStackTrace();Err+= e.getMessage();
    } catch (FTPIllegalReplyException e) {
      Rez = 2; e.printStackTrace();Err+= e.getMessage();
    } catch (FTPException e) {
      Rez = 2; e.printStackTrace();Err+= e.getMessage();
    }
    // If the connection failed, login is skipped, so the first failing step decides the code.
    if (Rez == 1){      //Логинимся с паролем
     try {
        mFTP.login(NameP,PassP);
     } catch (IllegalStateException e) {
       Rez = 3; e.printStackTrace();Err+= e.getMessage();
     } catch (IOException e) {
       Rez = 3; e.printStackTrace();Err+= e.getMessage();
     } catch (FTPIllegalReplyException e) {
       Rez = 3; e.printStackTrace(); Err+= e.getMessage();
     } catch (FTPException e) {
       Rez = 3; e.printStackTrace(); Err+= e.getMessage();
     }
   }
    // A missing folder for an unregistered number surfaces here as code 4.
    if (Rez == 1){//Переходим в папку
          try {
            mFTP.changeDirectory(Folder);
          } catch (IllegalStateException e) {
            Rez = 4; e.printStackTrace(); Err+= e.getMessage();
          } catch (IOException e) {
            Rez = 4; e.printStackTrace(); Err+= e.getMessage();
          } catch (FTPIllegalReplyException e) {
            Rez = 4; e.printStackTrace(); Err+= e.getMessage();
          } catch (FTPException e) {
            Rez = 4; e.printStackTrace(); Err+= e.getMessage();
          }
    }
    // Logs the server's current directory for diagnosis; if not connected, the call throws and the
    // exception is only printed.
    try {
      Log.i("TEK_FOLDER", mFTP.currentDirectory());
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (FTPIllegalReplyException e) {
      e.printStackTrace();
    } catch (FTPException e) {
      e.printStackTrace();
    }

    return Rez;
  }
  
  /**
   * Passing false sends QUIT to the server instead of just dropping the socket; all errors are
   * swallowed, so this can follow a failed connect.
   */
  public void DisconnectFTP() {
    try {      
      mFTP.disconnect(false);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (FTPIllegalReplyException e) {
      e.printStackTrace();
    } catch (FTPException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Treats "the folder can be entered" as "the number is registered": it connects into the folder,
   * always disconnects, and returns ConnectFTP's code.
   */
  private int ProvNomTel(String Tel){
    int Rez = ConnectFTP(Tel);//1-все ок  2 - не сконнектился  3 - не логинится  4 - проблема с папкой
    DisconnectFTP();
    return Rez;
  }
  
  /**
   * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, or null
   * only if MD5 is unavailable.
   */
  private String md5(String in) {
    MessageDigest digest;
    try {
        digest = java.security.MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(in.getBytes());
        byte[] a = digest.digest();
        int len = a.length;
        StringBuilder sb = new StringBuilder(len << 1);
        for (int i = 0; i < len; i++) {
            // Each byte gives two hex digits, high nibble first; the masks work on the
            // sign-extended int, e.g. byte 0xAB gives 'a' from 10 and 'b' from 11.
            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(a[i] & 0x0f, 16));
        }
        return sb.toString();
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    }
    return null;
  }

  /**
   * The dialog cannot be dismissed by tapping outside. Each failed OK sets tErrReg and calls
   * ProvReg again, so a new dialog appears with the reason. Cancel finishes the activity without
   * ever calling Preparing.
   */
  private void ProvReg(){//окно регистрации (проверки) номера телефона при первом запуске
    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
    View promptsView = layoutInflaterAndroid.inflate(R.layout.nomtel, null);
    AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
    mDialogBuilder.setView(promptsView);
    TextView tReg = (TextView) promptsView.findViewById(R.id.tvReg);
    tReg.setMovementMethod(LinkMovementMethod.getInstance());
    TextView tErr = (TextView) promptsView.findViewById(R.id.tvErr);
    tErr.setMovementMethod(LinkMovementMethod.getInstance());
    // The error is parsed as HTML and LinkMovementMethod is set, so the download link in the
    // code-3 message is clickable.
    tErr.setText(Html.fromHtml(tErrReg, null, null));
    final EditText userInput = (EditText) promptsView.findViewById(R.id.etNomTel);
    mDialogBuilder
            .setCancelable(false)
            .setPositiveButton("OK",
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int id) {
                  String nTel = userInput.getText().toString().trim();
                  // Fewer than 10 characters after trimming is rejected before any network access.
                  if (nTel.length() < 10){
                    tErrReg = "Неверно указан номер!";
                    ProvReg();
                  } else {
                    // Only the last 10 characters are kept, so "+71234567890" and "81234567890"
                    // both give "1234567890" and hash to the same folder.
                    nTel = nTel.substring(nTel.length()-10,nTel.length());
                    //создать МД5 сигнатуру от номера и КОДА
                    nTel = md5(nTel + "YOUR_SALT");
                    // This network round trip runs on the UI thread; it relies on the permissive
                    // StrictMode set in onCreate, otherwise it would fail with
                    // NetworkOnMainThreadException and give code 2.
                    int RezProv = ProvNomTel(nTel);
                    if (RezProv == 1){//ок
                      // The hash is saved, so later launches skip the dialog, because onCreate
                      // sees a non-empty FolderP.
                      prefs.edit().putString("FolderP", nTel).apply();
                      FolderP = nTel;
                      Preparing();
                    } else if (RezProv == 2){
                      tErrReg = "Нет соединения с сервером!\nПроверте подключение к интернет.";
                      ProvReg();
                    } else if (RezProv == 3){
                      tErrReg = "Необходимо обновить программу! <a href=\"http://geofoto.example/download/GeoFoto.apk\">Скачать</a>";
                      ProvReg();
                    } else {
                      tErrReg = "Данный номер не зарегистрирован!";
                      ProvReg();
                    }                    
                  }
                }
              })
            .setNegativeButton("Отмена",
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                    finish();
                  }
              }
            );
    AlertDialog alertDialog = mDialogBuilder.create();
    alertDialog.show();
  }
  
  
  /**
   * Recomputes the photo conditions silently, with no toasts, and shows a green or red button
   * background.
   */
  private void ShowButton(){//Изменяет то, что написано возле кнопки, а также и цвет кнопки
      if (!PhotoYES(false)){
        captureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red));
        // Dropping Loc while conditions fail also stops PhotoYES from refreshing the satellite and
        // accuracy text until the next fix.
        if (!LocLock) Loc = null;
      } else {
        captureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green));
      }
  }
  
  /**
   * Needs prefs and the wake lock from onCreate. If GPS is off, it opens the location settings
   * screen and closes the activity. Otherwise it builds the view and registers every listener, so
   * later callbacks find the views they use.
   */
  private void Preparing(){  //вынесено сюда, т. к. может вызываться из ProvReg()
    myGPS = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
    if(!myGPS.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      Toast.makeText(this, "Необходимо включить GPS!", Toast.LENGTH_LONG).show();
      Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      // The wake lock is released before finishing, because onPause releases it only through a
      // swallowed try and this path skips the rest of setup.
      if (wl.isHeld()) wl.release();
      finish();
    } else {
      mylocationlistener = new MyLocationListener();
      // Requests a fix about every 2000 ms with no minimum distance, so TekRast keeps being
      // recomputed even when standing still.
      myGPS.requestLocationUpdates( LocationManager.GPS_PROVIDER,1000*2,0,mylocationlistener);        
      setContentView(R.layout.camera_preview);
      iStop = (ImageView) findViewById(R.id.ivStop);
      captureButton = (ImageButton) findViewById(R.id.button_capture);
      CamLL = (LinearLayout)findViewById(R.id.cLL); 
      // The status listener is kept in GpsL so onDestroy can remove it.
      myGPS.addGpsStatusListener(GpsL = new GpsStatus.Listener() { 
          public void onGpsStatusChanged(int event)  {           
               if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS){ 
                   Iterable<GpsSatellite> Sat = myGPS.getGpsStatus(null).getSatellites();
                   Iterator<GpsSatellite> oSat = Sat.iterator();
                   // The counters are reset on every event and recounted from the satellite list,
                   // so each event gives a fresh count rather than a running total.
                   KolSp = 0;KolSpV = 0;
                   while (oSat.hasNext()){
                     GpsSatellite mSat = oSat.next();
                     KolSpV++;
                     if (mSat.usedInFix()) KolSp++;
                   }
                   ShowButton();//менять ли цвета на кнопках и вывод инфы
               } 
          }
      });
      fl = (FrameLayout) findViewById(R.id.camera_preview);
      preview = new SurfaceView(this);
      surfaceHolder = preview.getHolder();
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);         
      // Inserting at index 0 puts the camera surface beneath the overlays already in the
      // FrameLayout, such as the stop icon and the text views.
      fl.addView(preview,0);

      captureButton.setOnClickListener(
          new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  getFotos();
              }
          }      
      );
      // Up to 10 simultaneous streams on the music stream; loading is asynchronous, so shutter
      // sound playback waits for the loaded flag.
      soundPool  = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
      soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
          loaded = true;
        }
      });
      soundID = soundPool.load(this, R.raw.sound, 1);
      
      mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
      for (Sensor sensor : sensors) {
          switch(sensor.getType()) {
              case Sensor.TYPE_ACCELEROMETER: 
                  // Keeps the first accelerometer found; any later ones are ignored.
                  if (mAccelerometerSensor == null) mAccelerometerSensor = sensor;
                  break;
          }
      }
      mSensorManager.registerListener(this, mAccelerometerSensor , SensorManager.SENSOR_DELAY_GAME);

      tGPS = (TextView) findViewById(R.id.tvGPS);
      tInfo = (TextView) findViewById(R.id.tvInfo);
      pbBattLevel=(ProgressBar) findViewById(R.id.pbBattLevel);
      tvBattLevel = (TextView) findViewById(R.id.tvBattLevel);
      // Handles message 0 from UpdateBattery by showing its text, such as "42%", in the battery
      // label.
      h = new Handler()  {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
          case 0: tvBattLevel.setText(msg.obj.toString());break;
          }
        }
      };
      T = new Timer();
      UpdateBattery UD = new UpdateBattery();
      // The first battery update runs immediately, then every 10000 ms; the Timer thread hands the
      // UI work to the UI thread.
      T.schedule(UD,0,10000);
 
      String DevInfo = prefs.getString("DevInfo","");
      if (DevInfo.equals("")) {
        tInfo.setText("IMEI: " + Sh.GetID());
      } else {
        tInfo.setText("IMEI: " + Sh.GetID() + " | " + DevInfo);
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Allowing all operations on the main thread lets the blocking FTP calls from the
      // registration dialog run there.
      if (Build.VERSION.SDK_INT > 9) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
      }
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//Всегда лайшкейп
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//скрыть полностью статус бар
      // This must come before any setContentView, which happens later in Preparing.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);// без заголовка
      Sh = Share.getInstance(getApplicationContext());
      prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());      
      GPS_ON = Sh.GetTypeProg();

      PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
      // A full wake lock keeps the screen and CPU on while the camera screen is in use; onPause
      // releases or replaces it.
      wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyCamera");
      wl.acquire();
      // In the non-GPS_ON mode, registration is required until a folder name has been stored.
      if (!GPS_ON){
        GetSettings();
        if (FolderP.equals("")) {
          ProvReg();//Значит, еще не прошли регистрацию (номер телефона)
        } else {
          Preparing();//Сделано отдельным методом, т. к. может вызываться также из ProvReg()
        }
      } else {
        Preparing();//Сделано отдельным методом, т. к. может вызываться также из ProvReg()
      }
  }

  @Override
  protected void onPause() {
      super.onPause();
      // The camera is released on every pause, and onResume opens it again, so no other app is
      // blocked by it.
      if (mCamera != null) {
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();      
        mCamera.release();
        mCamera = null;
      }
      try{
        // In GPS_ON mode, the full lock is swapped for a partial one so the CPU stays awake with
        // the screen off; the catch covers a lock that is already released.
        if (GPS_ON){
          wl.release();
          PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
          wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RunGPS");
          wl.acquire();
        } else {
          wl.release();
        }
      } catch (Exception e){}
      // The pool is released only if its sound has finished loading.
      if (loaded){
        soundPool.release();
        soundPool = null;
        loaded = false;
      } 
      // These are null while the registration dialog is open, because Preparing has not run; the
      // empty catches absorb that.
      try{
        mSensorManager.unregisterListener(this);
      } catch (Exception e){}
      try{
        myGPS.removeUpdates(mylocationlistener);
      } catch (Exception e){}        
  }//onPause()

  @Override
  protected void onDestroy() {
      // The timer and status listener exist only if Preparing ran, so an exception here is
      // expected when registration was cancelled.
      super.onDestroy();
      try{
        T.cancel();
        myGPS.removeGpsStatusListener(GpsL);
      } catch (Exception e){}
  }

  /**
   * Produces the EXIF rational form degrees/1,minutes/1,seconds*10000/10000. For example, 55.755
   * gives 55, then 0.755*60 = 45.3, so 45 minutes, then 0.3 minutes = 18 seconds, which gives
   * "55/1,45/1,180000/10000".
   */
  public String ToDMS(double Par){//Переводит десятичные градусы в градусы/минуты/секунды (без знака, он в ..._REF)
      Par = Math.abs(Par);
      int DD = (int)Par;
      double Ost1 = Par - DD;
      int MM = (int)(Ost1*60);
      double Ost2 = (Ost1*60 - MM);
      // Multiplying the fractional minute by 600000 converts it to seconds (×60) and scales it by
      // the 10000 denominator in one step; the cast truncates.
      int SS = (int)(Ost2*600000);
      return DD + "/1," + MM + "/1," + SS + "/10000";
  }
  
  @Override
  public void onPictureTaken(byte[] data, Camera camera) {
      // The decoded JPEG is drawn onto a canvas of the size chosen in setPatametrsCamera, the logo
      // is blended in, and the result is saved. Then EXIF GPS data and a hash are written, and the
      // file is renamed to include its byte size. Finally the preview is restarted, because
      // takePicture stops it.
      File pictureFile = getOutputMediaFile();
      if (pictureFile != null) {
        Sh.SetTekFoto(pictureFile.getName());
        // WidthFoto and HeightFoto come from setPatametrsCamera in onResume; the decoded photo is
        // drawn at 0,0 on this bitmap.
        Bitmap result = Bitmap.createBitmap(WidthFoto, HeightFoto, Bitmap.Config.ARGB_8888);
        final Bitmap Foto = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
        final Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(Foto, 0, 0, paint);
        Foto.recycle();
        paint.setAlpha(180);//больший параметр делает непрозрачным
        BitmapFactory.Options Opt = new BitmapFactory.Options();
        Bitmap Logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_b_s, Opt);
        // The logo is placed 40 px from the top and 40 px from the right edge, drawn with the
        // paint alpha of 180 set above.
        canvas.drawBitmap(Logo,WidthFoto - 40 - Logo.getWidth(),40,paint);
        Logo.recycle();
        
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);           
            // Quality 100 re-encodes the composed bitmap; errors here are swallowed, so the EXIF
            // step may then run on an unwritten file.
            result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            result.recycle();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // Coordinates come from TekLat and TekLon, fixed when PhotoYES passed, and not from the
        // live fix.
        try {
          ExifInterface EI = new ExifInterface(pictureFile.toString());
          double Lati = TekLat;
          double Long = TekLon;
          EI.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ToDMS(Lati));
          // A latitude of exactly 0 gets "S", and a longitude of exactly 0 gets "W", because only
          // values above zero take N or E.
          if (Lati > 0){
            EI.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
          } else {
            EI.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
          }
          EI.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ToDMS(Long));        
          if (Long > 0){
            EI.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
          } else {
            EI.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
          }
          EI.setAttribute(ExifInterface.TAG_COPYRIGHT,"Geo Foto");
          // The description holds the MD5 of the two DMS strings plus a fixed suffix, so changing
          // the stored coordinates makes it no longer match.
          EI.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, md5(ToDMS(Lati)+ToDMS(Long)+"YOUR_SALT"));
          EI.saveAttributes();
        } catch (Exception e) {
          e.printStackTrace();
        }
        //Добавляем к названию фотки вес файла
        try {
          // The size is read after the EXIF data is saved, so it is the final file length, e.g.
          // IMG_<timestamp>.jpg becomes IMG_<timestamp>_S1234567.jpg.
          String nFile = pictureFile.getAbsolutePath().substring(0, pictureFile.getAbsolutePath().lastIndexOf('.')) + "_S" + String.valueOf(pictureFile.length()) + ".jpg";
          File newPath = new File(nFile);
          pictureFile.renameTo(newPath);
          Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          Uri contentUri = Uri.fromFile(newPath);
          mediaScanIntent.setData(contentUri);
          getApplicationContext().sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
          e.printStackTrace();
        }

        Sh.SetTekFoto("");
        LocLock = false;        
        // LocLock is cleared on both branches, so ShowButton may drop Loc again.
        mCamera.startPreview();
      } else {
        LocLock = false;
        // With no output file, nothing is saved, but the preview still restarts so the camera is
        // usable.
        mCamera.startPreview();
      }
  }



  /**
   * This requires mCamera from onResume; if opening failed there, setPreviewDisplay throws on
   * null, and the toast and return stop the preview setup.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
      try {
          mCamera.setPreviewDisplay(holder);
      } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Невозможно подключиться к камере!", Toast.LENGTH_LONG).show();
        // The surface is stretched to the full display size, and the display orientation is 0
        // because the activity is locked to landscape.
        return;
      }

    Camera.Parameters Par = mCamera.getParameters();
    Camera.Size previewSize = Par.getPreviewSize();
    float aspect = (float) previewSize.width / previewSize.height;
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics metricsB = new DisplayMetrics();
    display.getMetrics(metricsB);
    int previewSurfaceHeight=metricsB.heightPixels;
    ViewGroup.LayoutParams lp = preview.getLayoutParams();
     mCamera.setDisplayOrientation(0);
    int previewSurfaceWidth = (int)(previewSurfaceHeight * aspect);
    lp.height = metricsB.heightPixels;
    lp.width = metricsB.widthPixels;
    preview.setLayoutParams(lp);
    mCamera.startPreview();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder arg0) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
  }
  
  /**
   * Returns true only when at least 10 satellites are in the fix, the last two fixes are no more
   * than 2 m apart, and the device is not tilted. The first failing check picks the toast, shown
   * only when Mess is true. On success, it also captures the coordinates for EXIF.
   */
  private boolean PhotoYES(boolean Mess){
    boolean Rez = false;
    if (Loc != null){//Коорды есть
      float Acc = Loc.getAccuracy();
      String t = "Количество активных спутников " + String.valueOf(KolSp);
      // The accuracy text is added only once a real distance has replaced the 1000000 starting
      // value.
      if (TekRast < 1000000){
        t += " Точность: "+String.valueOf(TekRast)+"м/по данным GPS: "+String.valueOf(Acc)+"м";
      }
      tGPS.setText(t);
      tGPS.setVisibility(View.VISIBLE);
    }
    // For example, 9 satellites stop here even if TekRast is 0; with 12 satellites and TekRast 3,
    // the distance check fails with "3m".
    if (KolSp < 10){
      if (Mess) Toast.makeText(getApplicationContext(), "Недостаточно спутников("+String.valueOf(KolSp)+" из 10)!", Toast.LENGTH_SHORT).show();
    } else if (TekRast > 2) {
      String strRast = "?"; 
      if (TekRast != 1000000) strRast = String.valueOf((int)TekRast);      
      if (Mess) Toast.makeText(getApplicationContext(), "Точность местоположения "+strRast+"м!", Toast.LENGTH_SHORT).show();
    } else if (Stop) {
      if (Mess) Toast.makeText(getApplicationContext(), "Неправильное положение устройства!", Toast.LENGTH_SHORT).show();
    } else {
      // Loc can be null here while the checks pass, and then the previous TekLat and TekLon stay
      // in use.
      if (Loc != null) {
        TekLat = Loc.getLatitude();//нужно для прописывания в эксиф метаданные
        TekLon = Loc.getLongitude();
      }
      return true;
    }
    return Rez;
  }
  
  /**
   * Shared by the capture button and the volume keys; autofocus runs first, and the picture is
   * taken in its callback whether or not focus succeeded.
   */
  private void getFotos(){
      if (PhotoYES(true)) {        
        CSh = new Camera.ShutterCallback() {
          @Override
          public void onShutter() {
            if (loaded) soundPool.play(soundID, 1, 1, 1, 0, 1f);
          }
        };
        // Set before autofocus so that fixes arriving during focus and capture cannot clear Loc.
        LocLock = true;
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
          @Override
          public void onAutoFocus(boolean success, Camera mCamera) {
            try {
              // Only the JPEG callback is given (this activity), so the onPictureTaken data is the
              // compressed photo; the shutter callback plays the loaded sound.
              mCamera.takePicture(CSh, null, null, MyCamera.this);//в CSh параметр - звук затвора, в Data  возвращается полноценное фото
            }
            catch (Exception e) {
              Log.i("TAKEPICTURE",e.getMessage());
            }
          }
        });
      }
  }

  
  /**
   * Creates DCIM/Geofoto when missing; it returns null only when that fails, and onPictureTaken
   * then skips saving.
   */
  private static File getOutputMediaFile() {
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),Dir);
    if (! mediaStorageDir.exists()) {
        if (! mediaStorageDir.mkdirs()){
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }
    }
    // Second resolution means two shots within the same second get the same name before the size
    // suffix is added.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    return mediaFile;
  }

  /**
   * Picture size actually set on the camera, stored for onPictureTaken to size its canvas; 0 until
   * onResume configures the camera.
   */
  int WidthFoto = 0;
  int HeightFoto = 0;
  
  /**
   * Chooses a picture width strictly between 1400 and 1800. Otherwise it takes the smallest width
   * of at least 1800, working whether the camera lists sizes ascending or descending. The chosen
   * size is read back into WidthFoto and HeightFoto.
   */
  private void setPatametrsCamera(){
    int Rez = 0;
    
    // Flash mode is set in its own try, so a camera without auto flash still gets its picture size
    // set.
    try {
      Camera.Parameters Par = mCamera.getParameters();
      Par.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
      mCamera.setParameters(Par);
    } catch (Exception e) {
        e.printStackTrace();
    }
    
    Camera.Parameters Par = mCamera.getParameters();
    List<Camera.Size> LS = Par.getSupportedPictureSizes();
    int w = 0, h = 0;
    // A descending list starts w at 9999999, so a width of at least 1800 never looks larger and
    // the loop keeps moving down until a size of 1400 or less appears.
    if (LS.get(0).width > LS.get(LS.size()-1).width){
      w = 9999999;h = 9999999;
    }
    String RAZ = "";
    for (Camera.Size S:LS) {
      RAZ += String.valueOf(S.width)+"-"+String.valueOf(S.height) + "\r\n";
      // Ascending [640, 1280, 2048] reaches 2048 through the next check, since it is at least 1800
      // and above the previous 1280.
      if ((S.width < 1800) && (S.width > 1400)){
        Rez = S.width;w = S.width;h = S.height;
        break;
      }
      // These checks use non-short-circuit &; both sides are plain comparisons, so the result is
      // the same as with &&.
      if ((S.width >= 1800) & (S.width > w)){//слишком большие выкидываем
        Rez = S.width;w = S.width;h = S.height;
        break;
      }
      // Descending [2592, 2048, 1280] stops at 1280 and keeps the previous w and h, 2048, as the
      // chosen size.
      if ((S.width <= 1400) & (S.width < w)){//слишком маленькие выкидываем     
        Rez = w;
        break;
      }
      w = S.width;h = S.height;
    }
    // When no branch picked a size, Rez stays 0 and the camera's current picture size is kept.
    if (Rez != 0) Par.setPictureSize(w, h);
    Camera.Size SizeP = Par.getPictureSize();
    WidthFoto = SizeP.width;
    HeightFoto = SizeP.height;
    mCamera.setParameters(Par);
  }
  
  /**
   * Opens camera 0 and configures it before the surface callbacks can use it; listeners removed in
   * onPause are registered again, and the empty catches cover the time before Preparing runs.
   */
  @Override
  protected void onResume() {
      super.onResume();
      try{
          mCamera = Camera.open(0);
      }
      catch (Exception e){
          Toast.makeText(getApplicationContext(), "Невозможно подключиться к камере!", Toast.LENGTH_LONG).show();
          // Returning here skips setPatametrsCamera, so WidthFoto and HeightFoto keep their
          // earlier values.
          return;
      }
      setPatametrsCamera();
      try {
        mSensorManager.registerListener(this, mAccelerometerSensor , SensorManager.SENSOR_DELAY_GAME);
      } catch (Exception e){}
      try{
        myGPS.requestLocationUpdates( LocationManager.GPS_PROVIDER,1000*2,0,mylocationlistener);        
      } catch (Exception e){}
 }
  
  /**
   * Uses the standard Camera API formula. For a back camera with orientation 90 and display
   * rotation 90, the display orientation is (90-90+360)%360 = 0. For a front camera with
   * orientation 270 at rotation 0, it is (360-270)%360 = 90.
   */
  public void setCameraDisplayOrientation() {
      if (mCamera != null){
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = winManager.getDefaultDisplay().getRotation();
         int degrees = 0;
         switch (rotation) {
             case Surface.ROTATION_0: degrees = 0;break;
             case Surface.ROTATION_90: degrees = 90;break;
             case Surface.ROTATION_180: degrees = 180;break;
             case Surface.ROTATION_270: degrees = 270;break;
         }

         int result;
         if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
             result = (info.orientation + degrees) % 360;
             result = (360 - result) % 360;  // compensate the mirror
         } else {  // back-facing
             result = (info.orientation - degrees + 360) % 360;
         }
         mCamera.setDisplayOrientation(result);
         Camera.Parameters parameters = mCamera.getParameters();

         // The JPEG rotation is the display rotation plus 270, modulo 360, e.g. ROTATION_90 gives
         // 0 and ROTATION_0 gives 270.
         int rotate = degrees + 270;
         rotate %= 360;
         parameters.setRotation(rotate);
        mCamera.setParameters(parameters);
      }
  }

  /**
   * Returns the cosine of the central angle between the two points, by the spherical law of
   * cosines; arguments are longitude then latitude in degrees.
   */
  public double GetX(double X1, double Y1, double X2, double Y2){//X1 - долгота точки А, Y1 - широта (Градусы)
    double Rast = 0;
    double Delta = Math.abs(X2 - X1);
    Rast = Math.sin(Math.PI*Y1/180)*Math.sin(Math.PI*Y2/180) + Math.cos(Math.PI*Y1/180)*Math.cos(Math.PI*Y2/180)*Math.cos(Math.PI*Delta/180);
    return Rast;
}
/**
 * Returns the sine of the same central angle, computed as a square root of two squared terms, so
 * it is never negative.
 */
public double GetY(double X1, double Y1, double X2, double Y2){
    double Rast = 0;
    double Delta = Math.abs(X2 - X1);
    double Z1 = Math.cos(Math.PI*Y2/180.0)*Math.sin(Math.PI*Delta/180.0);
    double Z2 = Math.cos(Math.PI*Y1/180.0)*Math.sin(Math.PI*Y2/180.0) - Math.sin(Math.PI*Y1/180.0)*Math.cos(Math.PI*Y2/180.0)*Math.cos(Math.PI*Delta/180.0);
    Z1 = Z1*Z1;
    Z2 = Z2*Z2;
    Rast = Math.sqrt(Z1 + Z2);
    return Rast;
}
/**
 * Combines GetX and GetY as cosine and sine to get the central angle in radians, converts it to
 * metres on a sphere of radius 6372795, and rounds it to a whole metre.
 */
public double RastAB(double X1, double Y1, double X2, double Y2){
    int R = 6372795;
    double Rast = 0;

    double X = GetX(X1, Y1, X2, Y2);
    double Y = GetY(X1, Y1, X2, Y2);
    // With a positive cosine, the angle is under 90° and atan(Y/X) gives it directly; otherwise X
    // is negated and the angle is taken from π, which handles points more than a quarter circle
    // apart.
    if (X > 0)
        Rast = Math.atan(Y/X);
    else {
        X = -X;
        if (Y >= 0)
            Rast = Math.PI - Math.atan(Y/X);
        else
            Rast = Math.atan(-Y/X) - Math.PI;
    }
    // For example, 0.00001° of latitude is about 1.745e-7 rad, times 6372795 ≈ 1.11 m, rounded to
    // 1, which is inside the 2 m limit.
    Rast = R*Rast;
    Rast = Math.rint(Rast);

    return Rast;
}
public double RastABnew(double X1, double Y1, double X2, double Y2){
    double R = 6367444.6571225;//Радиус Земли в метрах
    double Rast = 0;


    return R*Rast;
}

  /**
   * Both volume keys act as a shutter; returning true consumes them so the system volume is not
   * changed.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {//Для управления кнопкой громкости
      switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN: 
      case KeyEvent.KEYCODE_VOLUME_UP:
          getFotos();
          return true;
      default:
          return super.onKeyDown(keyCode, event);
      }
  }

  /**
   * Each fix updates Loc and sets TekRast to the distance from the previous fix, then redraws the
   * button state; when GPS is switched off, the activity closes.
   */
  private class MyLocationListener implements LocationListener {
      @Override
      public void onLocationChanged(Location loc) {
        Loc = loc;
        // The distance is computed before PredLon and PredLat are overwritten, because they must
        // still hold the previous fix.
        TekRast = RastAB(Loc.getLongitude(), Loc.getLatitude(), PredLon, PredLat);
        PredLon = Loc.getLongitude();
        PredLat = Loc.getLatitude();
        ShowButton();//менять ли цвета на кнопках и вывод инфы
      }
      @Override
      public void onProviderDisabled(String s) {
        // The provider is checked again, and the activity closes only if GPS is still off.
        if(!myGPS.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          finish();
        }
      }
      @Override
      public void onProviderEnabled(String s) {
      }
      @Override
      public void onStatusChanged(String s, int i, Bundle b) {
      }
  }
  
  /**
   * Key-up for the volume keys is consumed too, so the key pair never reaches the system volume
   * control.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {//Для управления кнопкой громкости
      switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN: 
      case KeyEvent.KEYCODE_VOLUME_UP:
          return true;
      default:
          return super.onKeyUp(keyCode, event);
      }
  }  
  
  
  /**
   * Written by onSensorChanged and read by PhotoYES; true blocks capture and shows the stop icon.
   */
  boolean Stop = false;
  @Override
  public void onAccuracyChanged(Sensor arg0, int arg1) {
  }
  @Override
  public void onSensorChanged(SensorEvent event) {
      float[] values = event.values;
      switch(event.sensor.getType()) {
          case Sensor.TYPE_ACCELEROMETER:
              Float X = event.values[0];
              Float Y = event.values[1];
              Float Z = event.values[2];
              // In m/s², a negative X or a Y beyond ±2 marks the device as held wrongly; Z is read
              // but not checked.
              if ((X < 0)|(Y > 2)|(Y < -2)){
                  iStop.setVisibility(View.VISIBLE);
                  Stop = true;
              } else {
                  iStop.setVisibility(View.GONE);
                  Stop = false;
              }
          break;
      }
  }//onSensorChanged

  //Класс для прослушки изменения уровня зарядки батареи
  class UpdateBattery extends TimerTask {    
    @Override
    public void run() {
      // The task runs on the Timer thread, so the view changes are posted to the UI thread.
      runOnUiThread(new Runnable() { public void run() {
      float BattLevel = Sh.GetBatteryLevel();
      pbBattLevel.setProgress((int)BattLevel);
      // The level picks one of five drawables by thresholds 10, 30, 55 and 80; for example, 42
      // falls in the "< 55" band and gets battery_1.
      if (BattLevel < 10){
        pbBattLevel.setProgressDrawable(getResources().getDrawable(R.drawable.battery));
      } else if (BattLevel < 30){
        pbBattLevel.setProgressDrawable(getResources().getDrawable(R.drawable.battery_0));
      } else if (BattLevel < 55){
        pbBattLevel.setProgressDrawable(getResources().getDrawable(R.drawable.battery_1));
      } else if (BattLevel < 80){
        pbBattLevel.setProgressDrawable(getResources().getDrawable(R.drawable.battery_2));
      }  else {
        pbBattLevel.setProgressDrawable(getResources().getDrawable(R.drawable.battery_3));
      }
      // The label text, such as "42%", goes through the handler's message 0 instead of being set
      // directly.
      Message msg = h.obtainMessage(0,0, 0,String.valueOf((int)BattLevel) + "%");
      h.sendMessage(msg);
      }});
    }
  }  
  
}
