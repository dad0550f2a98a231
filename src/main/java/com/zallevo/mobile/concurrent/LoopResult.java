package com.zallevo.mobile.concurrent;

/** What one iteration of Async.loopAsync asks for: another iteration or the end of the loop. */
public enum LoopResult {
    Continue,
    Break
}
