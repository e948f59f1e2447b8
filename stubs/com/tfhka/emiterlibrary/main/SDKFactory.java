/* Stand-in for the electronic-invoicing SDK's entry point: gives a container over the app's files. */
package com.tfhka.emiterlibrary.main;

import android.content.Context;

public final class SDKFactory {
    private SDKFactory() {
    }

    public static SDKContainer createInstance(Context context) {
        return new SDKContainer(context);
    }
}
