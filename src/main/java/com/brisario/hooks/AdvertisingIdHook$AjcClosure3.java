/*
 * Around-closure for the second advised call site, proceeding into AdvertisingIdHook.d_aroundBody2
 * and boxing its int result for the Object-returning run.
 */
package com.brisario.hooks;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AdvertisingIdHook$AjcClosure3 extends AroundClosure {
   public AdvertisingIdHook$AjcClosure3(Object[] args) {
      super(args);
   }

   @Override
   public Object run(Object[] args) {
      // As in the first closure, the hook is read from the stored state, while tag and message
      // come from run's own arguments.
      Object[] state = (Object[])this.state;
      AdvertisingIdHook hook = (AdvertisingIdHook)state[0];
      String tag = (String)args[0];
      String message = (String)args[1];
      return Conversions.intObject(AdvertisingIdHook.d_aroundBody2(hook, tag, message));
   }
}
