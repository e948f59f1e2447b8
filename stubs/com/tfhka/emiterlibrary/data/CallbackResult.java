/* Stand-in for the electronic-invoicing SDK's callback: each call answers through one of these. */
package com.tfhka.emiterlibrary.data;

public interface CallbackResult<T> {
    void onSuccess(T data);

    void onException(Throwable throwable);
}
