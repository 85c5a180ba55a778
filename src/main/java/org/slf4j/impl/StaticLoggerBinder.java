/*
 * Binds SLF4J to JDK14LoggerFactory: the one SINGLETON holds a factory created at class load,
 * getLoggerFactory returns it, and getLoggerFactoryClassStr reports that factory's class name.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

public class StaticLoggerBinder implements LoggerFactoryBinder {
    public static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
    private static final String loggerFactoryClassStr = JDK14LoggerFactory.class.getName();
    private final ILoggerFactory loggerFactory = new JDK14LoggerFactory();

    private StaticLoggerBinder() {
    }

    public ILoggerFactory getLoggerFactory() {
        return this.loggerFactory;
    }

    public String getLoggerFactoryClassStr() {
        return StaticLoggerBinder.loggerFactoryClassStr;
    }
}
