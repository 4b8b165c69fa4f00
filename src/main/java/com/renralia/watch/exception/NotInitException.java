package com.renralia.watch.exception;

/**
 * Thrown when something is used before its init was called (WatchApiClient.getClient before init).
 */
public class NotInitException extends RuntimeException {
}
