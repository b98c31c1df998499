/*
 * Stand-in for the VOA JDO cache's factory of the exceptions of its JDO binding: fatal() gives the
 * JDOFatalException that the caller throws.
 */
package com.versant.core.common;

import javax.jdo.JDOFatalException;

public class BindingSupportImpl {

    private static final BindingSupportImpl INSTANCE = new BindingSupportImpl();

    public static BindingSupportImpl getInstance() {
        return INSTANCE;
    }

    public RuntimeException fatal(String message, Throwable cause) {
        return new JDOFatalException(message, cause);
    }
}
