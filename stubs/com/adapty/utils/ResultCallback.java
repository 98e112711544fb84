/* Stand-in for the Adapty billing SDK's result callback (see com.adapty.Adapty). */
package com.adapty.utils;

public interface ResultCallback<T> {
    void onResult(AdaptyResult<T> result);
}
