package unnamed;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

/**
 * Closure the logging advice runs to perform the original Log.d. Its state holds the camera
 * instance, tag and message.
 */
public class LogDebugClosure extends AroundClosure {

    public LogDebugClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Runs the intercepted Log.d call with the tag and message handed on by the advice.
        // Tag and message come from run's arguments, so the advice may substitute them. Only the
        // instance is taken from state.
        return Conversions.intObject(MobileProtectCamera.logDebug(
                (MobileProtectCamera)state[0], (String)args[0], (String)args[1]));
    }
}
