// Replacement for the download library: a one-argument callback.
package com.tonyodev.fetch2core;

public interface Func<T> {
    void call(T t);
}
