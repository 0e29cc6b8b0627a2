/*
 * Two choices: run work synchronously or asynchronously.
 */
package com.talsatra.dl.core.concurrent;

public enum ExecutionMode {
    SYNCHRONOUS,
    ASYNCHRONOUS
}
