/* Stand-in for the card reader SDK's IEventListener: receives the SDK's events and errors. */
package com.magtek.mobile;

public interface IEventListener {
    void onEvent(String type, String value);

    void onError(String code, String message);
}
