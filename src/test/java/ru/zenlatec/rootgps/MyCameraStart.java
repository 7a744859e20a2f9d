/*
 * Runs one landscape start of MyCamera with no saved preferences, so, as in RegistrationTest's
 * fresh start, the registration prompt is the window most likely on top. The picture comes from
 * drawing that window's decor view into a bitmap of its laid-out size. printTexts then walks the
 * tree depth-first, skipping any view that is not VISIBLE together with its whole subtree, and
 * prints each TextView's text or, when empty, its hint.
 */
package ru.zenlatec.rootgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

// Starts MyCamera as a device would (mvn -q test -Dtest=MyCameraStart): GPS on, the activity set up,
// the preview surface created; writes the window on top to target/screen.png and prints its texts.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCameraStart {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Activity activity = Robolectric.buildActivity(MyCamera.class).setup().get();
    ViewGroup frame = (ViewGroup) activity.findViewById(R.id.camera_preview);
    // The frame can be missing (findViewById gives null), and then no surface callbacks are fired.
    if (frame != null) {
      ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
      for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }
    // Runs the tasks the activity posted during setup and surface creation, so the drawn window is
    // current.
    shadowOf(activity.getMainLooper()).idle();

    Dialog dialog = ShadowDialog.getLatestDialog();
    // A showing dialog wins over the activity window. The latest dialog is used only while it is
    // still shown.
    View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    // The size comes from the layout done by setup; a view that was never laid out would have zero
    // size here.
    Bitmap screen = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
    top.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("target/screen.png " + screen.getWidth() + "x" + screen.getHeight());
    printTexts(top);
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // An empty text falls back to the hint, so empty input fields still print their prompt.
      CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
      if (shown != null && shown.length() > 0) System.out.println(shown);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
