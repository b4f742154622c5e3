/*
 * Carries a caller-chosen category and the name of the originating class alongside the usual
 * message and cause, and turns stack traces into newline-separated text. The four constructors
 * differ only in which of message and cause reach the superclass, and each one stores both extra
 * fields.
 */
package com.ht.tools.exception;

/**
 * 
 * Class to deal exception
 *
 */
public class HTException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Exception type
   */
  public enum Type {
    ERROR, NATIVE, GENERAL, GLOBAL
  }

  // Exception code
  private static final int GENERAL_EXCEPTION_CODE = 300;
  private static final int ERROR_EXCEPTION_CODE = 301;
  private static final int NATIVE_EXCEPTION_CODE = 302;
  private static final int GLOBAL_EXCEPTION_CODE = 303;

  /**
   * Public and mutable; every constructor sets it, and callers read it directly.
   */
  public Type ExceptionType;
  public String ExceptionClassName;

  public HTException(Type exceptionType, String className) {
    ExceptionType = exceptionType;
    ExceptionClassName = className;
  }

  public HTException(Type exceptionType, String className, String message) {
    super(message);
    ExceptionType = exceptionType;
    ExceptionClassName = className;
  }

  public HTException(Type exceptionType, String className, Throwable cause) {
    super(cause);
    ExceptionType = exceptionType;
    ExceptionClassName = className;
  }

  public HTException(Type exceptionType, String className, String message, Throwable cause) {
    super(message, cause);
    ExceptionType = exceptionType;
    ExceptionClassName = className;
  }

  /**
   * Maps the argument, not this instance's ExceptionType: GENERAL gives 300, ERROR 301, NATIVE
   * 302, GLOBAL 303. A null argument makes the switch throw NullPointerException.
   */
  public int getExceptionCode(Type exceptionType) {
    switch (exceptionType) {
    case ERROR: {
      return ERROR_EXCEPTION_CODE;
    }
    case NATIVE: {
      return NATIVE_EXCEPTION_CODE;
    }
    case GENERAL: {
      return GENERAL_EXCEPTION_CODE;
    }
    case GLOBAL: {
      return GLOBAL_EXCEPTION_CODE;
    }
    default: {
      return GLOBAL_EXCEPTION_CODE;
    }
    }
  }

  public String stackTraceToString() {
    StringBuilder sb = new StringBuilder();
    for (StackTraceElement element : this.getStackTrace()) {
      sb.append(element.toString());
      sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * Lists only the cause's frames, one per line, without its message, and returns an empty string
   * when there is no cause.
   */
  public String causeToString() {
    if (this.getCause() != null) {
      StringBuilder sb = new StringBuilder();
      for (StackTraceElement element : this.getCause().getStackTrace()) {
        sb.append(element.toString());
        sb.append("\n");
      }
      return sb.toString();
    } else {
      return "";
    }
  }
}
