/*
 * Stand-in for the gelivable web environment: beans come from Spring's current web application
 * context, the request from Spring's RequestContextHolder.
 */
package org.gelivable.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class EnvUtils {

    private static final EnvUtils ENV = new EnvUtils();

    public static EnvUtils getEnv() {
        return ENV;
    }

    public Object getBean(Class clazz) {
        return ContextLoader.getCurrentWebApplicationContext().getBean(clazz);
    }

    public HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
