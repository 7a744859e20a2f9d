/*
 * Plain SurfaceView subclass that only passes the context to its parent.
 */
package ru.zenlatec.rootgps;

import android.content.Context;
import android.view.SurfaceView;

//Поверхность для превью камеры
public class CameraPreview extends SurfaceView {
  public CameraPreview(Context context) {
    super(context);
  }
}
