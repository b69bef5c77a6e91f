/*
 * Runs the Capacitor web app full screen: system bars are hidden on create and again whenever the
 * window regains focus, because a swipe can bring them back for a while.
 */
package com.solvono.mare;

import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private void immersiveGame() {
    WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controls.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controls.hide(WindowInsetsCompat.Type.systemBars());
  }

  @Override
  public void onCreate(Bundle state) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(MareBillingPlugin.class);
    super.onCreate(state);
    immersiveGame();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) immersiveGame();
  }
}
