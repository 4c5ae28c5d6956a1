/*
 * Around advice on the two-argument String calls to android.util.Log.e, v, i, w and d appends a
 * suffix from StringDecoder.decode to the tag. It then proceeds with the new tag and the unchanged
 * message, and returns the int result of the original call. Each level uses its own decode index,
 * from 2202 to 2206. A single shared instance is returned by aspectOf. A closure form repeats the
 * Log.d change and passes failures on unchecked.
 */
package unnamed;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

import hooks.StringDecoder;

@Aspect
public class MobileProtectLogging {
    /**
     * The aspect has no other fields, so every caller of aspectOf shares this one instance.
     */
    private static final MobileProtectLogging ajc$perSingletonInstance = new MobileProtectLogging();

    public static MobileProtectLogging aspectOf() {
        return ajc$perSingletonInstance;
    }

    /**
     * Matches only Log.e(String, String), so overloads that take a Throwable are not changed; args
     * binds the call's two arguments to tag and message.
     */
    @Pointcut(argNames = "tag,message", value = "(call(int android.util.Log.e(java.lang.String, java.lang.String)) && args(tag, message))")
    void AndroidUtilLogE(String tag, String message) {}

    @Around(argNames = "tag,message", value = "AndroidUtilLogE(tag, message)")
    public int aroundAndroidUtilLogE(String tag, String message, ProceedingJoinPoint joinPoint) throws Throwable {
        // A null tag is not rejected: string concatenation turns it into "null" followed by the
        // suffix.
        tag = tag + StringDecoder.decode(2202);
        // The array order must match the bound arguments, tag first; the cast unboxes the Integer
        // result of Log.e.
        return (int) joinPoint.proceed(
                new Object[]{
                        tag,
                        message
                });
    }

    @Pointcut(argNames = "tag,message", value = "(call(int android.util.Log.v(java.lang.String, java.lang.String)) && args(tag, message))")
    void AndroidUtilLogV(String tag, String message) {}

    @Around(argNames = "tag,message", value = "AndroidUtilLogV(tag, message)")
    public int aroundAndroidUtilLogV(String tag, String message, ProceedingJoinPoint joinPoint) throws Throwable {
        // Same rewrite as the Log.e advice, with index 2203 for verbose calls.
        tag = tag + StringDecoder.decode(2203);
        return (int) joinPoint.proceed(
                new Object[]{
                        tag,
                        message
                });
    }

    @Pointcut(argNames = "tag,message", value = "(call(int android.util.Log.i(java.lang.String, java.lang.String)) && args(tag, message))")
    void AndroidUtilLogI(String tag, String message) {}

    @Around(argNames = "tag,message", value = "AndroidUtilLogI(tag, message)")
    public int aroundAndroidUtilLogI(String tag, String message, ProceedingJoinPoint joinPoint) throws Throwable {
        // Index 2204 gives info calls their own suffix.
        tag = tag + StringDecoder.decode(2204);
        return (int) joinPoint.proceed(
                new Object[]{
                        tag,
                        message
                });
    }

    @Pointcut(argNames = "tag,message", value = "(call(int android.util.Log.w(java.lang.String, java.lang.String)) && args(tag, message))")
    void AndroidUtilLogW(String tag, String message) {}

    @Around(argNames = "tag,message", value = "AndroidUtilLogW(tag, message)")
    public int aroundAndroidUtilLogW(String tag, String message, ProceedingJoinPoint joinPoint) throws Throwable {
        // Index 2205 gives warning calls their own suffix.
        tag = tag + StringDecoder.decode(2205);
        return (int) joinPoint.proceed(
                new Object[]{
                        tag,
                        message
                });
    }

    @Pointcut(argNames = "tag,message", value = "(call(int android.util.Log.d(java.lang.String, java.lang.String)) && args(tag, message))")
    void AndroidUtilLogD(String tag, String message) {}

    @Around(argNames = "tag,message", value = "AndroidUtilLogD(tag, message)")
    public int aroundAndroidUtilLogD(String tag, String message, ProceedingJoinPoint joinPoint) throws Throwable {
        // Index 2206 is also used by the closure form below, so both paths tag debug calls alike.
        tag = tag + StringDecoder.decode(2206);
        return (int) joinPoint.proceed(
                new Object[]{
                        tag,
                        message
                });
    }

    /**
     * The Log.d advice in closure form: the same tag suffix as aroundAndroidUtilLogD, then the
     * closure runs the original call with the new tag.
     */
    public int ajc$around$MobileProtectLogging$5$8a6434b9(String tag, String message, AroundClosure closure) {
        tag = tag + StringDecoder.decode(2206);
        try {
            // Conversions.intValue turns the closure's Object result back into the int that Log.d
            // returns.
            return Conversions.intValue(closure.run(new Object[]{tag, message}));
        } catch (Throwable t) {
            // rethrow throws t itself, so the throw keyword here only lets the method end without
            // a return.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so the original throwable, checked or not,
        // leaves unchanged.
        throw (T) thrown;
    }

}
