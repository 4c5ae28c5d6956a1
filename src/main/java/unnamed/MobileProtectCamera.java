/*
 * AspectJ aspect that intercepts camera2 calls: openCamera with a Handler or an Executor, and four
 * CameraCaptureSession capture methods. For each call it decides whether camera access is blocked.
 * _determineIfAccessShouldBeBlocked reads the host application and MobileProtect's CAMERA config
 * entry, and matches the calling class against that entry's exception list. It logs a request
 * event, plus a block event when the entry is enabled. A blocked open still proceeds, but the
 * client's StateCallback is swapped for one that reports onOpened as onError; capture calls run
 * the check and then proceed regardless. A single aspect instance is built in the static
 * initializer and served by aspectOf.
 */
package unnamed;

import android.app.Application;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Log;

import com.brisario.hooks.CallStackInspector;
import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

import hooks.StringDecoder;

@Aspect
public class MobileProtectCamera {

    private static final String SENSITIVE_API_REQUESTED = null;
    private static final String SENSITIVE_API_BLOCKED = null;

    /**
     * The static initializer creates the single instance through this constructor.
     */
    MobileProtectCamera() {}

    /**
     * Returns true when the call is to be blocked. It returns false with no host application, no
     * camera config, or an invoking class matching the exception list. Otherwise it records a
     * request event, and if the config is enabled it also records a block event and returns true.
     */
    private boolean _determineIfAccessShouldBeBlocked() {
        // SdkEvent.logNewEvent below needs the application, so without one the check returns false
        // before any config is read or any event is logged.
        Application application = MobileProtect._hostApplication;
        if (application == null) {
            return false;
        }

        // By default, when no config is found for this feature, access is not blocked.
        boolean accessIsBlocked = false;

        // A null _config or map throws NullPointerException here, out of the advice and before the
        // intercepted camera call runs.
        IndividualConfig config = MobileProtect._config.getIndividualConfigMap().get(MobileProtectConfig.CAMERA);
        if (config == null) {
            String template = this.getClass().toString() + StringDecoder.decode(3161);
            // Log.d(tag, template), routed through the logging aspect
            MobileProtectLogging logging = MobileProtectLogging.aspectOf();
            String tag = StringDecoder.decode(3162);
            // The closure's state holds this instance, the tag and the template. If the logging
            // advice proceeds, LogDebugClosure calls logDebug with whatever tag and message the
            // advice hands it.
            logging.ajc$around$MobileProtectLogging$5$8a6434b9(tag, template, new LogDebugClosure(new Object[]{this, tag, template}));
            return accessIsBlocked;
        }

        // The full trace, including this method's and the advice's own frames, is passed to
        // CallStackInspector along with a decoded string.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String invokingClass = CallStackInspector.getInvokingClassName(elements, StringDecoder.decode(3163));

        // Check the exception list for the invoking class
        List<String> exceptionList = config.getExceptionList();
        boolean exceptionMatched = false;
        // An empty exception list never matches, so every caller goes on to the request event.
        // Because the match uses startsWith on invokingClass, a null invokingClass throws as soon
        // as the list has an entry.
        for (String exception : exceptionList) {
            // This is a prefix match, so an entry matches when the invoking name starts with it.
            // For example, entry "com.example.Scanner" matches "com.example.Scanner" and
            // "com.example.Scanner$1", but not "example.Scanner".
            if (invokingClass.startsWith(exception)) {
                exceptionMatched = true;
                break;
            }
        }

        if (exceptionMatched) {
            // The invoking class is in the exception list, so access is not blocked
            accessIsBlocked = false;
        } else {
            // Record the request regardless if the feature is enabled in the config or not
            Map<String, String> info = new HashMap<String, String>();
            // The event details hold the caller's class name and one fixed entry, both under
            // decoded keys.
            info.put(StringDecoder.decode(3164), invokingClass);
            info.put(StringDecoder.decode(3165), StringDecoder.decode(3166));
            EventContext dynamicCalleeContext = new EventContext(info);
            // Logged for every caller not in the exception list, so disabled configs still record
            // attempted camera use.
            SdkEvent.logNewEvent(StringDecoder.decode(3167), dynamicCalleeContext, application);

            // Access is only blocked when the feature is enabled in the config
            if (config.isEnabled()) {
                EventContext dynamicCalleeContext2 = new EventContext(info);
                // The block event carries the same details as the request event, so the two can be
                // matched by caller.
                SdkEvent.logNewEvent(StringDecoder.decode(3168), dynamicCalleeContext2, application);
                // The invoking class is not in the exception list, so access to the API is blocked
                accessIsBlocked = true;
            }
        }

        // Worked example: config enabled, caller "com.app.Main", exception list ["com.lib."].
        // There is no match, so a request event and a block event are logged and the method
        // returns true. With the list ["com.app."], it returns false and logs nothing.
        return accessIsBlocked;
    }

    // Body of the Log.d call that the logging aspect intercepts
    static final int logDebug(MobileProtectCamera camera, String tag, String message) {
        // Returns Log.d's int result, which LogDebugClosure boxes with Conversions.intObject for
        // the around chain.
        return Log.d(tag, message);
    }


    // openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
    @Pointcut(argNames = "cameraId,callback,handler", value = "(call(void openCamera*(java.lang.String, android.hardware.camera2.CameraDevice$StateCallback, android.os.Handler)) && args(cameraId, callback, handler))")
    void openCamera1(String cameraId, CameraDevice.StateCallback callback, Handler handler) {}
    /**
     * The pointcut matches any openCamera* method with these parameter types. When the call is
     * blocked, the real open still runs, but with innerCallback, so the client never receives
     * onOpened. When it is not blocked, the original arguments pass through unchanged.
     */
    @Around(argNames = "cameraId,callback,handler,ajc$aroundClosure", value = "openCamera1(cameraId, callback, handler)")
    public void aroundOpenCamera1(String cameraId, CameraDevice.StateCallback callback, Handler handler, AroundClosure closure) {
        if (_determineIfAccessShouldBeBlocked()) {
            // A local copy that the anonymous callback captures and forwards to.
            CameraDevice.StateCallback clientCallback = callback;
            CameraDevice.StateCallback innerCallback = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A successful open reaches the client as onError with ERROR_CAMERA_DISABLED,
                    // and the opened device is passed as the camera argument.
                    clientCallback.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DISABLED);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Disconnects are forwarded unchanged, so the client still learns when the
                    // device goes away.
                    clientCallback.onDisconnected(camera);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    String tag = StringDecoder.decode(103);
                    String message = StringDecoder.decode(104);
                    // Logging advice woven inline: a suffix is appended to the tag
                    MobileProtectLogging.aspectOf();
                    // The logging aspect's effect is applied inline here: a decoded suffix is
                    // added to the tag before Log.d. The original error code is then forwarded.
                    Log.d(tag + StringDecoder.decode(102), message);
                    clientCallback.onError(camera, error);
                }
            };
            try {
                // The array order must match the join point's parameters (cameraId, callback,
                // handler); swapping entries would hand openCamera arguments of the wrong type.
                closure.run(new Object[]{cameraId, innerCallback, handler});
            } catch (Throwable e) {
                // run declares Throwable, so checked exceptions such as openCamera's
                // CameraAccessException are rethrown unchanged even though this advice declares
                // none.
                throw rethrow(e);
            }
            return;
        }

        try {
            closure.run(new Object[]{cameraId, callback, handler});
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }


    // openCamera(String cameraId, Executor executor, CameraDevice.StateCallback callback)
    @Pointcut(argNames = "cameraId,executor,callback", value = "(call(void android.hardware.camera2.CameraManager.openCamera(java.lang.String, java.util.concurrent.Executor, android.hardware.camera2.CameraDevice$StateCallback)) && args(cameraId, executor, callback))")
    void openCamera2(String cameraId, Executor executor, CameraDevice.StateCallback callback) {}
    /**
     * This is the same scheme for the Executor overload, with arguments ordered (cameraId,
     * executor, callback). Its onError forwards without the debug log used in the Handler variant.
     */
    @Around(argNames = "cameraId,executor,callback,ajc$aroundClosure", value = "openCamera2(cameraId, executor, callback)")
    public void aroundOpenCamera2(String cameraId, Executor executor, CameraDevice.StateCallback callback, AroundClosure closure) {
        if (_determineIfAccessShouldBeBlocked()) {
            CameraDevice.StateCallback clientCallback = callback;
            CameraDevice.StateCallback innerCallback = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    clientCallback.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DISABLED);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    clientCallback.onDisconnected(camera);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    clientCallback.onError(camera, error);
                }
            };
            try {
                closure.run(new Object[]{cameraId, executor, innerCallback});
            } catch (Throwable e) {
                throw rethrow(e);
            }
            return;
        }

        try {
            closure.run(new Object[]{cameraId, executor, callback});
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Pointcut(argNames = "request,callback,handler", value = "(call(int android.hardware.camera2.CameraCaptureSession.capture(android.hardware.camera2.CaptureRequest, android.hardware.camera2.CameraCaptureSession$CaptureCallback, android.os.Handler)) && args(request, callback, handler))")
    void cameraCaptureSessionCapture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
    }
    @Around(value = "cameraCaptureSessionCapture(request, callback, handler)", argNames = "request,callback,handler,ajc$aroundClosure")
    public int aroundCaptureRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler, AroundClosure closure) {
        // The result is discarded, so capture always proceeds; the check serves only to log
        // request and block events for the caller.
        _determineIfAccessShouldBeBlocked();
        try {
            // Conversions.intValue unboxes the Integer from run back into capture's int return
            // value.
            return Conversions.intValue(closure.run(new Object[]{request, callback, handler}));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Pointcut(argNames = "requests,listener,handler", value = "(call(int android.hardware.camera2.CameraCaptureSession.captureBurst(java.util.List<android.hardware.camera2.CaptureRequest>, android.hardware.camera2.CameraCaptureSession$CaptureCallback, android.os.Handler)) && args(requests, listener, handler))")
    void pc_captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback listener, Handler handler) {
    }
    @Around(value = "pc_captureBurst(requests, listener, handler)", argNames = "requests,listener,handler,ajc$aroundClosure")
    public int aroundCaptureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback listener, Handler handler, AroundClosure closure) {
        // Same as capture: the events are logged, then the burst list and the other arguments pass
        // through unchanged.
        _determineIfAccessShouldBeBlocked();
        try {
            return Conversions.intValue(closure.run(new Object[]{requests, listener, handler}));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Pointcut(argNames = "requests,executor,listener", value = "(call(int android.hardware.camera2.CameraCaptureSession.captureBurstRequests(java.util.List<android.hardware.camera2.CaptureRequest>, java.util.concurrent.Executor, android.hardware.camera2.CameraCaptureSession$CaptureCallback)) && args(requests, executor, listener))")
    void pc_captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback listener) {
    }
    @Around(value = "pc_captureBurstRequests(requests, executor, listener)", argNames = "requests,executor,listener,ajc$aroundClosure")
    public int aroundCaptureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback listener, AroundClosure closure) {
        // Same pattern for the Executor-based burst: check for logging only, then proceed with the
        // original arguments in join-point order.
        _determineIfAccessShouldBeBlocked();
        try {
            return Conversions.intValue(closure.run(new Object[]{requests, executor, listener}));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Pointcut(argNames = "request,executor,listener", value = "(call(int android.hardware.camera2.CameraCaptureSession.captureSingleRequest(android.hardware.camera2.CaptureRequest, java.util.concurrent.Executor, android.hardware.camera2.CameraCaptureSession$CaptureCallback)) && args(request, executor, listener))")
    void pc_captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback listener) {
    }
    @Around(value = "pc_captureSingleRequest(request, executor, listener)", argNames = "request,executor,listener,ajc$aroundClosure")
    public int aroundCaptureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback listener, AroundClosure closure) {
        // Same pattern for single-request capture with an Executor; the check never stops the
        // call.
        _determineIfAccessShouldBeBlocked();
        try {
            return Conversions.intValue(closure.run(new Object[]{request, executor, listener}));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, so no throws clause is needed
        // there. The cast is erased, and the original throwable, checked or not, propagates as is.
        // The RuntimeException return type lets callers write throw rethrow(e), so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }


    // aspect stuff
    public static MobileProtectCamera aspectOf() {
        // If the static initializer failed, this throws NoAspectBoundException with the saved
        // cause attached.
        if (MobileProtectCamera.perSingletonInstance == null) {
            throw new NoAspectBoundException(StringDecoder.decode(3169), Throwable.class.cast(MobileProtectCamera.initFailureCause));
        } else {
            return MobileProtectCamera.perSingletonInstance;
        }
    }

    static {
        // These fields are assigned here although they are declared further down. Their
        // declarations have no initializers, so these values are not overwritten afterwards.
        MobileProtectCamera.perSingletonInstance = null;
        initFailureCause = null;
        try {
            // This runs before the instance is created. If it throws, perSingletonInstance stays
            // null, the cause is kept for aspectOf, and hasAspect returns false.
            StringDecoder.register(MobileProtectCamera.class, 43);
            if (MobileProtectCamera.perSingletonInstance == null) {
                MobileProtectCamera.perSingletonInstance = new MobileProtectCamera();
            }
        } catch (Throwable th) {
            MobileProtectCamera.initFailureCause = th;
        }
    }

    private static Throwable initFailureCause;
    /**
     * Public and mutable; aspectOf and hasAspect both read it directly.
     */
    public static MobileProtectCamera perSingletonInstance;

    /**
     * True only after the static initializer has created the instance without throwing.
     */
    public static boolean hasAspect() {
        return MobileProtectCamera.perSingletonInstance != null;
    }
}
