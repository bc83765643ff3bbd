/*
 * Callback contract through which a client passes debug text, events, operation responses and
 * status changes to a listener.
 */
package com.norrato.cribbage.client;

import com.norrato.cribbage.model.TypedHashMap;

public interface NodeClientListener {
    void debugReturn(int debugLevel, String message);

    void onEvent(byte opCode, TypedHashMap<Byte, Object> params);

    /**
     * Unlike onEvent, also passes a short response code for the operation.
     */
    void onOperationResponse(byte opCode, short operationResponseCode, TypedHashMap<Byte, Object> params);

    void onStatusChanged(int statusCode);
}
