/*
 * Runs Bootstrap setup when the class loads. On create, unless Bootstrap.shouldSkip returns true,
 * it also starts MobileProtect with its xml resource and gives vcbootbridge the application asset
 * manager.
 */
package com.ixvetor.myteam2k25;

import com.brisario.mobileprotect.MobileProtect;
import com.ixvetor.util.vcbootbridge;

import hooks.AppBootstrapApplication;
import hooks.Bootstrap;

public class vcapplication extends AppBootstrapApplication {
   public void onCreate() {
      if (Bootstrap.shouldSkip(this)) {
         super.onCreate();
      } else {
         super.onCreate();
         MobileProtect.init(this, R.xml.mobileprotect);
         vcbootbridge.getInstance();
         vcbootbridge.setGlobalAssetManager(this.getApplicationContext().getAssets());
      }
   }

   static {
      Bootstrap.init();
   }
}
