/*
 * Around closure whose run reads the ExifHooks instance from its saved state and the tag and
 * message from its arguments, then logs through ExifHooks.d_aroundBody0 and boxes the int result.
 */
package com.brisario.hooks;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ExifHooks$AjcClosure1 extends AroundClosure {
   public ExifHooks$AjcClosure1(Object[] args) {
      super(args);
   }

   @Override
   public Object run(Object[] args) {
      Object[] state = (Object[])this.state;
      ExifHooks hooks = (ExifHooks)state[0];
      String tag = (String)args[0];
      String message = (String)args[1];
      return Conversions.intObject(ExifHooks.d_aroundBody0(hooks, tag, message));
   }
}
