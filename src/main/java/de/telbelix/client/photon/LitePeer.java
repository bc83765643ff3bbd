package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.EventCaching;
import de.telbelix.client.photon.enums.ReceiverGroup;

import java.util.HashMap;

/**
 * Peer encapsulating the access to the "Lite application" on the server side
 * of Photon.
 */
public class LitePeer extends PhotonPeer {

	/**
	 * Creates a peer that connects via UDP.
	 * 
	 * @param listener
	 *            instance impementing IPhotonPeerListener
	 */
	public LitePeer(IPhotonPeerListener listener) {
		super(listener, ConnectionProtocol.Udp);
	}

	protected LitePeer() {
		super(ConnectionProtocol.Udp);
	}

	protected LitePeer(ConnectionProtocol protocolType) {
		super(protocolType);
	}

	/**
	 * Creates a peer that uses the specified type of network protocol.
	 * 
	 * @param listener
	 *            instance impementing IPhotonPeerListener
	 * 
	 * @param protocolType
	 *            network protocol to use for connection (e.g. UDP/TCP)
	 */
	public LitePeer(IPhotonPeerListener listener, ConnectionProtocol protocolType) {
		super(listener, protocolType);
	}

	public LitePeer(IPhotonPeerListener listener, boolean useBufferedConnection) {
		super(listener, useBufferedConnection);

	}

	/**
	 * Raise a custom event supported by a game server.
	 * 
	 * @param eventCode
	 *            Identifies this type of event (and the content). Your
	 *            game-logic will have to know what each event-type contains.
	 * @param customEventContent
	 *            Key/values to transmit in this event.
	 * @param sendReliable
	 *            Use true, to ensure the event arrives in order and will be
	 *            resent if needed.
	 */
	public boolean opRaiseEvent(byte eventCode, HashMap customEventContent,
			boolean sendReliable) {
		return opRaiseEvent(eventCode, customEventContent, sendReliable,
				(byte) 0);
	}

	/**
	 * Raise a custom event supported by a game server on a specific channel.
	 * 
	 * @param eventCode
	 *            Identifies this type of event (and the content). Your
	 *            game-logic will have to know what each event-type contains.
	 * @param customEventContent
	 *            Key/values to transmit in this event.
	 * @param sendReliable
	 *            Use true, to ensure the event arrives in order and will be
	 *            resent if needed.
	 * @param channelId
	 *            Number of channel to use for this operation
	 */
	public boolean opRaiseEvent(byte eventCode, HashMap customEventContent,
			boolean sendReliable, byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -11, customEventContent);
		parameters.put((byte) -12, eventCode);

		return opCustom((byte) -3, parameters, sendReliable,
				channelId);
	}

	/**
	 * Raise a custom event supported by a game server on a specific channel
	 * to the given actors.
	 * 
	 * @param eventCode
	 *            Identifies this type of event (and the content). Your
	 *            game-logic will have to know what each event-type contains.
	 * @param customEventContent
	 *            Key/values to transmit in this event.
	 * @param sendReliable
	 *            Use true, to ensure the event arrives in order and will be
	 *            resent if needed.
	 * @param channelId
	 *            Number of channel to use for this command
	 * @param targetActors
	 *            Receivers id array ("target audience" for this event).
	 */
	public boolean opRaiseEvent(byte eventCode, HashMap customEventContent,
			boolean sendReliable, byte channelId, int[] targetActors) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -11, customEventContent);
		parameters.put((byte) -12, eventCode);
		if (targetActors != null) {
			parameters.put((byte) -4, targetActors);
		}

		return opCustom((byte) -3, parameters, sendReliable,
				channelId);
	}

	/**
	 * Raise a custom event supported by a game server on a specific channel
	 * with caching and receiver group options.
	 * 
	 * @param eventCode
	 *            Identifies this type of event (and the content). Your
	 *            game-logic will have to know what each event-type contains.
	 * @param customEventContent
	 *            Key/values to transmit in this event.
	 * @param sendReliable
	 *            Use true to ensure the event arrives in order and will be
	 *            resent if needed
	 * @param channelId
	 *            Number of channel to use for this command
	 * @param cache
	 *            Sets the type of caching to use for this event in caching at server
	 * @param target
	 *            Sets the target to use for this event
	 */
	public boolean opRaiseEvent(byte eventCode, HashMap customEventContent,
			boolean sendReliable, byte channelId, EventCaching cache,
			ReceiverGroup target) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -11, customEventContent);
		parameters.put((byte) -12, eventCode);

		// defaults are not sent
		if (cache != EventCaching.DoNotCache) {
			parameters.put((byte) -9, cache.value());
		}
		if (target != ReceiverGroup.Others) {
			parameters.put((byte) -10, target.value());
		}

		return opCustom((byte) -3, parameters, sendReliable,
				channelId, false);
	}

	/**
	 * Sets properties (custom variables) of an actor.
	 * 
	 * @param actorNr
	 *            Target actor's Number.
	 * @param actorProperties
	 *            Property keys with values to modify at an actor.
	 * @param broadcast
	 *            Broadcast the properties changes to other clients in the game.
	 * @param channelId
	 *            Number of channel to use for this operation
	 */
	public boolean opSetPropertiesOfActor(int actorNr,
			HashMap actorProperties, boolean broadcast, byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -5, actorProperties);
		parameters.put((byte) -2, actorNr);
		if (broadcast) {
			parameters.put((byte) -6, broadcast);
		}

		return opCustom((byte) -4, parameters, true,
				channelId);
	}

	/**
	 * Sets properties (custom variables) of the game.
	 * 
	 * @param gameProperties
	 *            Property keys with values to modify at a game.
	 * @param broadcast
	 *            Broadcast the properties changes to other clients in the game.
	 * @param channelId
	 *            Number of channel to use for this operation
	 */
	public boolean opSetPropertiesOfGame(
			HashMap gameProperties, boolean broadcast, byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -5, gameProperties);
		if (broadcast) {
			parameters.put((byte) -6, broadcast);
		}

		return opCustom((byte) -4, parameters, true,
				channelId);
	}

	/**
	 * Get properties (custom variables) of game and actors (players) from
	 * the server.
	 * 
	 * @param channelId
	 *            Number of channel to use for this operation
	 */
	public boolean opGetProperties(byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -5, (byte) 3);

		return opCustom((byte) -5, parameters, true,
				channelId);
	}

	/**
	 * Get properties (custom variables) of target actors from the server.
	 * 
	 * @param actorNrsOfPeersWhichProperyChangesAreNeeded
	 *            Actor Numbers of Actors whose custom properties are
	 *            requested.
	 * @param bandwiddNeedProperties
	 *            define which property names are needed for each actor.
	 * @param channelId
	 *            Number of channel to use for this operation
	 */
	public boolean opGetPropertiesOfActor(
			int[] actorNrsOfPeersWhichProperyChangesAreNeeded,
			String[] bandwiddNeedProperties, byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -5, (byte) 2);
		if (bandwiddNeedProperties != null) {
			parameters.put((byte) -7,
					bandwiddNeedProperties);
		}
		if (actorNrsOfPeersWhichProperyChangesAreNeeded != null) {
			parameters.put((byte) -4,
					actorNrsOfPeersWhichProperyChangesAreNeeded);
		}

		return opCustom((byte) -5, parameters, true,
				channelId);
	}

	public boolean opGetPropertiesOfActor(
			int[] actorNrsOfPeersWhichProperyChangesAreNeeded,
			byte[] bandwiddNeedProperties, byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -5, (byte) 2);
		if (bandwiddNeedProperties != null) {
			parameters.put((byte) -7,
					bandwiddNeedProperties);
		}
		if (actorNrsOfPeersWhichProperyChangesAreNeeded != null) {
			parameters.put((byte) -4,
					actorNrsOfPeersWhichProperyChangesAreNeeded);
		}

		return opCustom((byte) -5, parameters, true,
				channelId);
	}

	public boolean OpGetPropertiesOfGame(String[] bandwiddNeedProperties,
			byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -5, (byte) 1);
		if (bandwiddNeedProperties != null) {
			parameters.put((byte) -8,
					bandwiddNeedProperties);
		}

		return opCustom((byte) -5, parameters, true,
				channelId);
	}

	public boolean opGetPropertiesOfGame(byte[] bandwiddNeedProperties,
			byte channelId) {
		TypedHashMap parameters = new TypedHashMap(Byte.class, Object.class);
		parameters.put((byte) -5, (byte) 1);
		if (bandwiddNeedProperties != null) {
			parameters.put((byte) -8,
					bandwiddNeedProperties);
		}

		return opCustom((byte) -5, parameters, true,
				channelId);
	}

	/**
	 * Joins a room/game with specified name.
	 * 
	 * @param gameId
	 *            Name of the room to join.
	 * @return bool indicating if operation can be sent
	 */
	public boolean opJoin(String gameId) {
		return this.opJoin(gameId, null, null, false);
	}

	/**
	 * Joins a room/game with specified name and the specified options.
	 * 
	 * @param gameId
	 *            Name of the room to join.
	 * @param gameProperties
	 *            Properties for the game.
	 * @param actorProperties
	 *            Custom properties for the actor.
	 * @param broadcastActorProperties
	 *            used to say do you like to update other peers actor list or
	 *            not.
	 * 
	 * @return bool indicating if operation can be sent
	 */
	public boolean opJoin(String gameId, HashMap gameProperties,
			HashMap actorProperties, boolean broadcastActorProperties) {
		if (this.getDebugOut().value() >= DebugLevel.ALL.value()) {
			this.getListener().debugReturn(DebugLevel.ALL,
					"OpJoin(" + gameId + ")");
		}
		TypedHashMap parameter = new TypedHashMap(Byte.class,
				Object.class);
		parameter.put((byte) -1, gameId);
		if (actorProperties != null) {
			parameter.put((byte) -7,
					actorProperties);
		}
		if (gameProperties != null) {
			parameter.put((byte) -8,
					gameProperties);
		}
		if (broadcastActorProperties) {
			parameter.put((byte) -6,
					broadcastActorProperties);
		}

		return this.opCustom(
				(byte) -1, parameter, true, (byte) 0, false);
	}

	/**
	 * Leaves the room/game.
	 * 
	 * @return bool indicating if operation can be sent
	 */
	public boolean opLeave() {
		if (this.getDebugOut().value() >= DebugLevel.ALL.value()) {
			this.getListener().debugReturn(DebugLevel.ALL, "OpLeave()");
		}

		return this.opCustom(
				(byte) -2, null, true, (byte) 0);
	}

}
