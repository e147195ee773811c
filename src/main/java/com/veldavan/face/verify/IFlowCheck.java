package com.veldavan.face.verify;

import android.content.Context;

import java.util.Map;

/**
 * Starts the next flow of a multi-flow protocol.
 */
public interface IFlowCheck {
    boolean gotoNextFlow(Context context, String extArg, String moduleName, Map<String, Object> checkData);

    String getCurrentFlow();
}
