/*
 * Records how often each Spring MVC handler is called and how long each call takes. preHandle
 * stores the start time in a request attribute, and afterCompletion reads it back, works out the
 * elapsed milliseconds and adds one count and one duration sample under the handler's key. The
 * maps are static, so every interceptor instance feeds the same totals. The static getters return
 * the live maps, which keep their data until resetStats clears them.
 */
package com.solmerex.common.features.apimetrics;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class ApiMetricInterceptor implements AsyncHandlerInterceptor {

    private static final ConcurrentHashMap<String, AtomicLong> invocationMap = new ConcurrentHashMap<>();

    /**
     * Keeps every duration sample, in milliseconds stored as doubles, so each queue grows by one
     * entry per request until resetStats runs.
     */
    private static final ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>> durationMap = new ConcurrentHashMap<>();

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response,
                             Object handler) {
        long startTime = System.currentTimeMillis();
        request.setAttribute("metric_startTime", startTime);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response,
                                Object handler,
                                Exception ex) {
        long startTime = (Long) request.getAttribute("metric_startTime");
        long millis = System.currentTimeMillis() - startTime;

        String handlerName;
        if (handler instanceof HandlerMethod handlerMethod) {
            Method method = handlerMethod.getMethod();
            // Controller methods are keyed as SimpleClassName#method, e.g. UserController#list, so
            // overloads of one method share a key; other handler types use their toString.
            handlerName = method.getDeclaringClass().getSimpleName() + "#" + method.getName();
        } else {
            handlerName = handler.toString();
        }

        // computeIfAbsent together with atomic and concurrent value types lets concurrent requests
        // to the same handler update both maps without extra locking.
        invocationMap.computeIfAbsent(handlerName, (o) -> new AtomicLong(0)).getAndIncrement();
        durationMap.computeIfAbsent(handlerName, (o) -> new ConcurrentLinkedQueue<>()).add((double) millis);
    }

    public static ConcurrentHashMap<String, AtomicLong> getInvocationMap() {
        return invocationMap;
    }

    public static ConcurrentHashMap<String, ConcurrentLinkedQueue<Double>> getDurationMap() {
        return durationMap;
    }

    public static void resetStats() {
        invocationMap.clear();
        durationMap.clear();
    }
}
