package com.iflytek.yd.business;

/**
 * Result of one server operation, handed to ResultListener; the concrete types say what it holds.
 */
public interface OperationInfo {
}
