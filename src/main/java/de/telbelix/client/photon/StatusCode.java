/*
 * Lists the outcomes a peer reports through onStatusChanged: connecting, the kinds of disconnect
 * and timeout, encryption setup, queue warnings and TCP router replies.
 */
package de.telbelix.client.photon;

/**
 * Status changes reported to IPhotonPeerListener.onStatusChanged.
 */
public enum StatusCode
{
    /**
     * PhotonExample counts only Connect as connected, so any other code, even a queue warning,
     * clears its connected flag.
     */
    Connect,
    Disconnect,
    DisconnectByServer,
    DisconnectByServerLogic,
    DisconnectByServerUserLimit,
    TimeoutDisconnect,
    ExceptionOnConnect,
    SendError,
    EncryptionEstablished,
    EncryptionFailedToEstablish,
    QueueIncomingReliableWarning,
    QueueIncomingUnreliableWarning,
    QueueOutgoingAcksWarning,
    QueueOutgoingReliableWarning,
    QueueOutgoingUnreliableWarning,
    QueueSentWarning,
    TcpRouterResponseOk,
    TcpRouterResponseNodeIdUnknown,
    TcpRouterResponseEndpointUnknown,
    TcpRouterResponseNodeNotReady
}
