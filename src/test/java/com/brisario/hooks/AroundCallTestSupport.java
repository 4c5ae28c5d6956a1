package com.brisario.hooks;

import android.app.Application;

import com.brisario.mobileprotect.IndividualConfig;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.MobileProtectTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reaches advice as the app's own code reaches the WebView advice: a join point from
 * Factory.makeJP and an AroundClosure linked with linkClosureAndJoinPoint(4112).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AroundCallTestSupport {
    static final JoinPoint.StaticPart CALL;

    static {
        Factory factory = new Factory("AroundCallTestSupport.java", AroundCallTestSupport.class);
        CALL = factory.makeSJP(JoinPoint.METHOD_CALL, factory.makeMethodSig("1", "call", "java.lang.Object", "", "", "", "java.lang.Object"), 1);
    }

    final List<String> events = new CopyOnWriteArrayList<>();
    /** The arguments of each real call that ran. */
    final List<Object[]> proceeded = new ArrayList<>();
    Application app;

    @Before
    public void observeEvents() {
        app = RuntimeEnvironment.getApplication();
        MobileProtectTest.recordEvents(events);
    }

    /** A join point around target.call(args) whose proceed runs realCall with the arguments given. */
    ProceedingJoinPoint around(Object target, Function<Object[], Object> realCall, Object... args) {
        Object[] state = new Object[args.length + 3];
        state[1] = target;
        System.arraycopy(args, 0, state, 2, args.length);
        state[state.length - 1] = Factory.makeJP(CALL, null, target, args);
        return new AroundClosure(state) {
            @Override
            public Object run(Object[] current) {
                Object[] callArgs = Arrays.copyOfRange(current, 2, 2 + args.length);
                proceeded.add(callArgs);
                return realCall.apply(callArgs);
            }
        }.linkClosureAndJoinPoint(4112);
    }

    static IndividualConfig config(String key) {
        return MobileProtect._config.getIndividualConfigMap().get(key);
    }

    /** The class that CallStackInspector finds calling from this thread. */
    static String caller() {
        return CallStackInspector.getInvokingClassName(Thread.currentThread().getStackTrace(), "");
    }

}
