package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: how serious a validation error is.
 */
public enum ErrorLevel {
    Warning, Error, FatalError
}
