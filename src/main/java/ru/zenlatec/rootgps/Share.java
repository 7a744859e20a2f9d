/*
 * Keeps a single Share, made on first use, that reads the TypeProg setting, the telephony device
 * ID and the battery charge through the last Context handed to getInstance, and records the name
 * of the photo being written.
 */
package ru.zenlatec.rootgps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

//Общие для всей программы данные и функции
public class Share {
  private static Share Sh;
  private Context context;
  private String TekFoto = "";//Имя фотки, которая сейчас записывается

  public static synchronized Share getInstance(Context context) {
    if (Sh == null) Sh = new Share();
    Sh.context = context;
    return Sh;
  }

  public boolean GetTypeProg(){//Тип программы: true - режим GPS, без регистрации
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TypeProg", false);
  }

  public String GetID(){//IMEI устройства
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return tm.getDeviceId();
  }

  public float GetBatteryLevel(){//Уровень зарядки батареи в процентах
    Intent batt = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (batt == null) return 0;
    // Reads the sticky battery intent without registering a receiver: level 42 of scale 100 gives
    // 42.0, and a missing scale counts as 100.
    return batt.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f / batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
  }

  public void SetTekFoto(String Name){
    TekFoto = Name;
  }
}
