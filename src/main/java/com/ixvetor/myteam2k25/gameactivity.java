/*
 * Hosts the game as a full-screen, landscape NativeActivity and ties it to the other platform
 * bridges, which are started in onCreate and shut down in onDestroy. It tracks gamepad and
 * joystick device ids and reports additions, removals and changes to vcbootbridge, both through a
 * listener while resumed and by comparing snapshots in onResume. Vibration requests arrive as
 * broadcasts, which are only received between onResume and onPause. Text entry runs in
 * inputactivity: showInput starts it, and the caller then polls isInputShown and getInputText. The
 * navigation bar is hidden again after creation, on focus gain and after volume keys.
 */
package com.ixvetor.myteam2k25;

import android.app.ActionBar;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvetor.util.VCTextBridge;
import com.ixvetor.util.inputactivity;
import com.ixvetor.util.vcbootbridge;
import com.ixvetor.util.vcgoogleactivity;
import com.ixvetor.util.vcgooglebilling;
import com.ixvetor.util.vcsystembridge;
import com.ixvetor.util.vcwebbridge;

import java.util.ArrayList;

import org.fmod.FMOD;

import hooks.StringDecoder;

public class gameactivity extends NativeActivity {
   /**
    * Null until a result carrying text arrives, and reset to null by each showInput call.
    */
   private String mInputString;
   /**
    * Set by showInput and cleared by a result with code 2 or by isInputShown once inputactivity
    * reports itself shown.
    */
   private boolean mInputShown;
   private vcbootbridge mvcbootbridge = null;
   private static final String TAG;
   /**
    * Set in onCreate, so getInstance returns null before the first activity is created.
    */
   private static gameactivity Instance;
   private InputManager inputManager = null;
   private VCTextBridge textBridge = null;
   /**
    * Last known controller ids. The listener edits it in place, and onResume replaces it with a
    * fresh snapshot.
    */
   private ArrayList<Integer> gameControllerDeviceIds;
   private Surface currentSurface;
   private Handler mHandler;
   private float CurrentRefreshRate;
   /**
    * Assigned at the end of onCreate, so invokeVibration needs onCreate to have run first.
    */
   private static Vibrator vibrator;
   gameactivity.GamePlayInputDeviceListener inputDeviceListener;
   /**
    * Missing extras default to effect 0 and duration 0, and effect 0 matches no case in
    * invokeVibration, so nothing plays.
    */
   BroadcastReceiver mVibrationReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         int effect = intent.getIntExtra(StringDecoder.decode(1705), 0);
         float duration = intent.getFloatExtra(StringDecoder.decode(1706), 0.0F);
         gameactivity.this.invokeVibration(effect, duration);
      }
   };

   /**
    * Scans every input device the system reports and keeps an id only if its sources contain all
    * the bits of the gamepad or joystick source constant. The contains check keeps each id once.
    */
   private ArrayList<Integer> getGameControllerIds() {
      ArrayList<Integer> list = new ArrayList<>();
      int[] deviceIds = InputDevice.getDeviceIds();
      int count = deviceIds.length;

      for(int index = 0; index < count; ++index) {
         int deviceId = deviceIds[index];
         InputDevice device = InputDevice.getDevice(deviceId);
         int sources = device.getSources();
         // gamepad or joystick sources
         if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            if (!list.contains(deviceId)) {
               list.add(deviceId);
            }
         }
      }

      return list;
   }

   protected void onCreate(Bundle bundle) {
      // Window features have to be requested before super.onCreate sets up the window content.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Must exist before hideNavigationBar posts to it later in this method and in onResume.
      this.mHandler = new Handler();
      this.hideNavigationBarImmediately();
      super.onCreate(bundle);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Either landscape side, never portrait.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      Instance = this;
      this.hideNavigationBar();
      this.mvcbootbridge = vcbootbridge.getInstance();
      vcbootbridge.initialize(this);
      this.textBridge = new VCTextBridge(this);
      vcwebbridge.initialize(this);
      vcgoogleactivity.initialize(this);
      vcgooglebilling.initialize(this);
      vcsystembridge.Initialize(this);
      VCTextBridge.initNative();
      FMOD.init(this);
      this.inputManager = (InputManager)this.getSystemService(StringDecoder.decode(1693));
      this.inputDeviceListener = new gameactivity.GamePlayInputDeviceListener();
      vibrator = (Vibrator)this.getSystemService(StringDecoder.decode(1694));
   }

   /**
    * Falls back to 1 when the package lookup fails.
    */
   public int getVersionCode() {
      try {
         PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
         return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         return 1;
      }
   }

   /**
    * Only the result code is checked and the request code is ignored. Code 2 always clears
    * mInputShown, but replaces mInputString only when the extras hold a non-null string under the
    * decoded key.
    */
   protected void onActivityResult(int code, int resultcode, Intent data) {
      switch (resultcode) {
         case 2:
            this.mInputShown = false;
            if (data != null && data.getExtras() != null && data.getExtras().getString(StringDecoder.decode(1692)) != null) {
               this.mInputShown = false;
               this.mInputString = data.getExtras().getString(StringDecoder.decode(1692));
            }
         default:
      }
   }

   /**
    * Undoes what onResume registers, so each onPause relies on an onResume having run before it.
    */
   public void onPause() {
      if (this.inputManager != null)
         this.inputManager.unregisterInputDeviceListener(this.inputDeviceListener);

      this.unregisterReceiver(this.mVibrationReceiver);
      super.onPause();
   }

   /**
    * The listener is off while paused, so this compares a fresh snapshot with the stored list. For
    * example, old [3, 5] and new [5, 7] reports 7 as added, with its name, vendor and product ids,
    * and 3 as removed. The snapshot then becomes the stored list.
    */
   public void onResume() {
      super.onResume();
      this.hideNavigationBar();
      ArrayList<Integer> gameControllerIds = this.getGameControllerIds();

      for(int i = 0; i < gameControllerIds.size(); ++i) {
         int deviceId = gameControllerIds.get(i);
         if (!this.gameControllerDeviceIds.contains(deviceId)) {
            InputDevice device = InputDevice.getDevice(deviceId);
            vcbootbridge.onInputDeviceAdded(deviceId, device.getName());
            vcbootbridge.onUpdateDeviceDetail(deviceId, device.getVendorId(), device.getProductId());
         }
      }

      for(int i = 0; i < this.gameControllerDeviceIds.size(); ++i) {
         int deviceId = this.gameControllerDeviceIds.get(i);
         if (!gameControllerIds.contains(deviceId)) {
            vcbootbridge.onInputDeviceRemoved(deviceId);
         }
      }

      this.gameControllerDeviceIds = gameControllerIds;
      if (this.inputManager != null) {
         // A null handler delivers the listener callbacks on the calling thread's looper.
         this.inputManager.registerInputDeviceListener(this.inputDeviceListener, null);
      }

      String action = StringDecoder.decode(1695);
      // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
      // other apps are not delivered to it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         this.registerReceiver(this.mVibrationReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
      } else {
         this.registerReceiver(this.mVibrationReceiver, new IntentFilter(action));
      }

   }

   public boolean onKeyUp(int keyCode, KeyEvent event) {
      // The super result is dropped, and this method always returns false.
      super.onKeyUp(keyCode, event);
      // Volume keys raise the system volume panel, which can bring the bars back.
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
         this.hideNavigationBar();
      }

      return false;
   }

   /**
    * Effect codes 1 to 5 map to a one-shot of the given length or to the tick, click, double-click
    * and heavy-click presets. Any other code, or a device without a vibrator, plays nothing.
    */
   public void invokeVibration(int effect, float duration) {
      if (vibrator.hasVibrator()) {
         switch (effect) {
            case 1:
               // Duration is truncated to whole milliseconds and createOneShot rejects values
               // below 1, e.g. 0.9 becomes 0, so those play nothing.
               if ((long)duration < 1) break;
               vibrator.vibrate(VibrationEffect.createOneShot((long)duration, VibrationEffect.DEFAULT_AMPLITUDE));
               break;
            case 2:
               vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
               break;
            case 3:
               vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
               break;
            case 4:
               vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK));
               break;
            case 5:
               vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
         }
      }

   }

   /**
    * Shuts down the bridges that onCreate started, except vcbootbridge, and calls super last.
    */
   public void onDestroy() {
      FMOD.close();
      vcwebbridge.deinitalize();
      vcgoogleactivity.deinitalize();
      vcgooglebilling.deinitalize();
      vcsystembridge.Deinitialize();
      VCTextBridge.deinitNative();
      super.onDestroy();
   }

   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (this.mvcbootbridge != null) {
         // Sends dp sizes and the configuration's orientation. onGlobalLayout uses the same call
         // with pixel sizes.
         vcbootbridge.onConfigurationChanged(newConfig.screenWidthDp, newConfig.screenHeightDp, newConfig.orientation);
      }

   }

   /**
    * Reads the display size in pixels after each layout pass and always passes the constant 1 as
    * the orientation.
    */
   public void onGlobalLayout() {
      super.onGlobalLayout();
      DisplayMetrics dm = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(dm);
      int height = dm.heightPixels;
      int width = dm.widthPixels;
      if (this.mvcbootbridge != null) {
         vcbootbridge.onConfigurationChanged(width, height, 1);
      }

   }

   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
         this.hideNavigationBar();
      }

   }

   /**
    * Each call posts its own runnable after a 1000 ms delay, so repeated calls queue repeated
    * hides rather than replacing one another.
    */
   public void hideNavigationBar() {
      this.mHandler.postDelayed(new Runnable() {
         public void run() {
            gameactivity.this.hideNavigationBarImmediately();
         }
      }, 1000L);
   }

   public void hideNavigationBarImmediately() {
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      ActionBar actionBar = this.getActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }

   }

   /**
    * Static access for callers without a reference. Returns the most recently created activity.
    */
   public static final gameactivity getInstance() {
      return Instance;
   }

   /**
    * Permission results are ignored.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
   }

   /**
    * Clears the previous text and raises the shown flag before launching, so a poll made before
    * the input activity appears still returns true. Uses request code 1, and the reply is matched
    * on result code 2 in onActivityResult.
    */
   public void showInput(String sTitle, String sAllowedChars, boolean bPassword, int maxLen) {
      this.mInputString = null;
      this.mInputShown = true;
      Intent intent = new Intent(this, inputactivity.class);
      intent.putExtra(StringDecoder.decode(1696), sTitle);
      intent.putExtra(StringDecoder.decode(1697), sAllowedChars);
      intent.putExtra(StringDecoder.decode(1698), bPassword);
      intent.putExtra(StringDecoder.decode(1699), maxLen);
      this.startActivityForResult(intent, 1);
   }

   /**
    * Passes the shown state over to inputactivity: once it reports shown, the local flag is
    * cleared. After showInput it returns true through mInputShown, then through inputactivity, and
    * returns false once that closes unless a result is still pending.
    */
   public boolean isInputShown() {
      if (inputactivity.isInputShown()) {
         this.mInputShown = false;
         return true;
      } else {
         return this.mInputShown;
      }
   }

   public String getInputText() {
      return this.mInputString;
   }

   public gameactivity() {
      this.gameControllerDeviceIds = new ArrayList<>();
      this.currentSurface = null;
      this.CurrentRefreshRate = 0.0F;
      this.inputDeviceListener = null;
   }

   static {
      StringDecoder.initClass(gameactivity.class, 107);
      TAG = null;
      Instance = null;
   }

   /**
    * Keeps gameControllerDeviceIds in step while resumed and forwards each event to vcbootbridge.
    */
   private class GamePlayInputDeviceListener implements InputManager.InputDeviceListener {
      /**
       * Records any added device id, without the gamepad or joystick filter that
       * getGameControllerIds applies.
       */
      public void onInputDeviceAdded(int deviceId) {
         if (!gameactivity.this.gameControllerDeviceIds.contains(deviceId)) {
            gameactivity.this.gameControllerDeviceIds.add(deviceId);
         }

         InputDevice dev = InputDevice.getDevice(deviceId);
         if (dev != null) {
            vcbootbridge.onInputDeviceAdded(deviceId, dev.getName());
            int vendorId = dev.getVendorId();
            int productId = dev.getProductId();
            vcbootbridge.onUpdateDeviceDetail(deviceId, vendorId, productId);
         }

      }

      /**
       * Removes the first matching entry by index and notifies vcbootbridge even when the id was
       * not tracked.
       */
      public void onInputDeviceRemoved(int deviceId) {
         for(int i = 0; i < gameactivity.this.gameControllerDeviceIds.size(); ++i) {
            // The Integer is unboxed, so this compares values, not references.
            if (gameactivity.this.gameControllerDeviceIds.get(i) == deviceId) {
               gameactivity.this.gameControllerDeviceIds.remove(i);
               break;
            }
         }

         vcbootbridge.onInputDeviceRemoved(deviceId);
      }

      /**
       * When the device can no longer be looked up, a fixed decoded name is sent and the vendor
       * and product details are skipped.
       */
      public void onInputDeviceChanged(int deviceId) {
         InputDevice dev = InputDevice.getDevice(deviceId);
         if (dev == null) {
            vcbootbridge.onInputDeviceChanged(deviceId, StringDecoder.decode(3065));
         } else {
            vcbootbridge.onInputDeviceChanged(deviceId, dev.getName());
            int vendorId = dev.getVendorId();
            int productId = dev.getProductId();
            vcbootbridge.onUpdateDeviceDetail(deviceId, vendorId, productId);
         }

      }
   }
}
