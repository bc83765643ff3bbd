package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

/**
 * Callbacks of a peer. The caller of the library implements it and hands it to the peer; calls
 * come from service() or dispatchIncomingCommands(), some status changes from the network threads.
 */
public interface IPhotonPeerListener
{
    void debugReturn(DebugLevel level, String message);

    void onOperationResponse(OperationResponse operationResponse);

    void onStatusChanged(StatusCode statusCode);

    void onEvent(EventData eventData);
}
