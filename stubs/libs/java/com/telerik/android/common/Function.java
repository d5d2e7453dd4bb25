// Stand-in for the Telerik common function type (Telerik is not served by any registry): a
// one-method interface mapping a value of type T to a result of type R.
package com.telerik.android.common;

public interface Function<T, R> {
    R apply(T argument);
}
