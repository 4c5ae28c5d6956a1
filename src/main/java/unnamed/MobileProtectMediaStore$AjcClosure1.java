/*
 * Wraps the debug-log call as an AroundClosure that the logging advice can run, returning
 * logDebug's int result boxed as an Integer.
 */
package unnamed;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

// runs the Log.d call on behalf of the logging advice
public class MobileProtectMediaStore$AjcClosure1 extends AroundClosure {
    public MobileProtectMediaStore$AjcClosure1(Object[] state) {
        super(state);
    }


    @Override
    public Object run(Object[] args) {
        // state[0] is the aspect passed in at construction; args holds the tag and then the
        // message.
        return Conversions.intObject(MobileProtectMediaStore.logDebug((MobileProtectMediaStore) state[0], (String) args[0], (String) args[1]));
    }
}
