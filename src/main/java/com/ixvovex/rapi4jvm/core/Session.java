package com.ixvovex.rapi4jvm.core;

/**
 * A session with a model, which the procedures of that model belong to.
 */
public class Session {
}
