/*
 * Wraps a Socket.IO connection to the game server as one shared client that game code drives
 * through a listener. Callers get the instance from getInstance, set a NodeClientListener, then
 * call connect. Socket callbacks update mPeerState and report it through onStatusChanged. Outgoing
 * calls (opJoin, opCustom) emit named events, and opCustom turns Byte-keyed maps into JSON through
 * buildFromMap. Incoming "OpResponse" and "event" payloads are turned back into Byte-keyed
 * TypedHashMaps by jsonToMap and toMap, then passed to the listener's onOperationResponse or
 * onEvent.
 */
package com.norrato.cribbage.client;

import android.util.Log;

import com.norrato.cribbage.model.TypedHashMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeClient {
	/**
	 * Peer states kept in mPeerState and passed to the listener as the status code in
	 * onStatusChanged.
	 */
	protected static final int PEERSTATE_CONNECT_ERROR = 5;
	protected static final int PEERSTATE_DISCONNECTING = 4;
	protected static final int PEERSTATE_CONNECTED = 3;
	protected static final int PEERSTATE_INITIALIZING_APPLICATION = 2;
	protected static final int PEERSTATE_CONNECTING = 1;
	protected static final int PEERSTATE_DISCONNECTED = 0;
	private static final String SERVER_HOST = "https://n1.game-server.example";
	private static NodeClient instance;
	
	/**
	 * Receives every forwarded callback; while it is null, the forwarding methods below drop their
	 * calls.
	 */
	private NodeClientListener localRefListener;
	private int mPeerState;
	
	private Socket mSocket;
	
	public void debugReturn(int debugLevel, String msg) {
		log("debugReturn debugLevel:"+debugLevel+" msg:"+msg);
		if (localRefListener!=null) {
			localRefListener.debugReturn(debugLevel, msg);
		}
	}

	public void onEvent(int opCode, TypedHashMap<Byte, Object> params) {
		if (localRefListener!=null) {
			// The int op code is narrowed to a byte, so values above 127 arrive negative; for
			// example, 200 becomes -56.
			localRefListener.onEvent((byte) opCode, params);
		}
	}

	public void onOperationResponse(int opCode, short returnCode, TypedHashMap<Byte, Object> params) {
		if (localRefListener!=null) {
			localRefListener.onOperationResponse((byte) opCode, returnCode, params);
		}
	}

	public void onStatusChanged(int statusCode) {
		log("onStatusChanged status:"+statusCode);
		if (localRefListener!=null) {
			localRefListener.onStatusChanged((int)statusCode);
		}
	}

	/**
	 * Private, so instances come only from getInstance. It registers every handler before anything
	 * connects, and connect() must be called afterwards to open the socket.
	 */
	private NodeClient() throws URISyntaxException {
		mPeerState = PEERSTATE_DISCONNECTED;
		localRefListener = null;
		
		IO.Options options = new IO.Options();
		// forceNew gives this client its own manager. With reconnection off, a dropped or failed
		// connection stays in DISCONNECTED or CONNECT_ERROR until connect is called again.
		options.forceNew = true;
		options.transports = new String[] {"websocket"};
		// Connection timeout in milliseconds; setDisconnectTimeout changes the same manager
		// setting later.
		options.timeout = 15000L;
		options.reconnection = false;
		options.reconnectionAttempts = 0;
		
        this.mSocket = IO.socket(SERVER_HOST, options);
        mSocket.on("connect", new Emitter.Listener() {
			@Override public void call(Object... args) {
				mPeerState = PEERSTATE_CONNECTED;
				onStatusChanged(mPeerState);
			}
		}).on("OpResponse", new Emitter.Listener() {
			@Override public void call(Object... args) {
				translateOperationResponse(args[0]);
			}
		}).on("event", new Emitter.Listener() {
			@Override public void call(Object... args) {
				// Event payloads are read as a JSON object with "opCode" and "params";
				// translateEvent reports parse failures through debugReturn.
				translateEvent((JSONObject)args[0]);
			}
		}).on("connect_error", new Emitter.Listener() {
			@Override public void call(Object... args) {
				if (args.length>0) { 
					log("EVENT_CONNECT_ERROR - ERROR:"+args[0].toString());
					if (args[0] instanceof Exception) {
						((Exception)args[0]).printStackTrace();
					}
				} else {
					log("EVENT_CONNECT_ERROR - UNKNOWN ERROR");
				}
				mPeerState = PEERSTATE_CONNECT_ERROR;
				onStatusChanged(mPeerState);
			}
		}).on("disconnect", new Emitter.Listener() {
			@Override public void call(Object... args) {
				mPeerState = PEERSTATE_DISCONNECTED;
				onStatusChanged(mPeerState);
			}
		});
        // Registered on the manager rather than on the socket, so manager-level errors also move
        // the state to CONNECT_ERROR.
        mSocket.io().on("error", new Emitter.Listener() {
			
			@Override public void call(Object... args) {
				debugReturn(0, String.format("EVENT_ERROR args:%s",args));
				NodeClient.log("EVENT_ERROR/EVENT_CONNECT_TIMEOUT "+args);
				mPeerState = PEERSTATE_CONNECT_ERROR;
				onStatusChanged(mPeerState);
			}
		});
	}
	
	/**
	 * Returns true as soon as the connect is started; the outcome arrives later through the
	 * "connect" or "connect_error" handlers.
	 */
	public boolean connect() {
		log("connecting...");
		mSocket.connect();
		return true;
	}
	
	/**
	 * Listeners see DISCONNECTING first, then DISCONNECTED when the socket's "disconnect" handler
	 * runs.
	 */
	public void disconnect() {
		log("disconnecting...");
		mPeerState = PEERSTATE_DISCONNECTING;
		onStatusChanged(mPeerState);

		mSocket.disconnect();
	}
	
	
	public int getPeerState() {
		return mPeerState;
	}

	/**
	 * Returns false only when there is no socket; true means the emit was issued, not that the
	 * server accepted it. The payload is params converted by buildFromMap, or null when params is
	 * null.
	 */
	public synchronized boolean opCustom(byte opCode, TypedHashMap<Byte,Object> params) {
		boolean op = false;
		if (mSocket != null) {
			// op code is sent as its unsigned decimal value
			String opCode2 = Long.toString(opCode & 0xff);
			mSocket.emit("opCustom", opCode2, buildFromMap(params));
			
			op = true;
		}
		
		return op;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private JSONObject buildFromMap(Map map) {
		if (map == null) { return null; }
		JSONObject jsonParams = new JSONObject();
		try {
			Set<Map.Entry> entries = map.entrySet();
			for (Map.Entry entry : entries) {
				Object key = entry.getKey();
				if (key instanceof Byte) {
					key = Long.toString(((Byte) key) & 0xff);
				} else if (key instanceof String) {
					// String keys are used as they are
				} else {
					key = key.toString();
				}
				jsonParams.put((String) key, buildFromObject(entry.getValue()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			debugReturn(0, "Error building JSON from Map");
		}
		return jsonParams;
	}
	
	private JSONArray buildFromList(List list) {
		if (list == null) { return null; }
		JSONArray array = new JSONArray();
		for (Object obj : list) {
			array.put(buildFromObject(obj));
		}
		return array;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object buildFromObject(Object obj) {
		Object retval = obj;
		if (obj instanceof Map) {
			Map objMap = (Map) obj;
			retval = buildFromMap(objMap);
		} else if (obj instanceof List) {
			List objList = (List) obj;
			retval = buildFromList(objList);
		}
		
		return retval;
	}
	
	private void translateEvent(JSONObject jsonEvent) {
		try {
			int opCode = jsonEvent.getInt("opCode");
			TypedHashMap<Byte,Object> params = jsonToMap(jsonEvent.getJSONObject("params"));
			
			onEvent(opCode, params);
		} catch (JSONException e1) {
			e1.printStackTrace();
			debugReturn(0, "OperationResponse FAILED to parse");
		}
	}
	
	/**
	 * Handles three payload shapes: a JSON object with numeric "opCode" and "returnCode", a bare
	 * String, or anything else, which is only reported through debugReturn.
	 */
	private void translateOperationResponse(Object obj) {
		JSONObject jsonOpResp;
		if (obj instanceof JSONObject) {
			jsonOpResp = (JSONObject)obj;
			
			try {
				int opCode = jsonOpResp.getInt("opCode");
				int returnCode = jsonOpResp.getInt("returnCode");
				JSONObject jsonParams = jsonOpResp.optJSONObject("params");
				if (jsonParams != null) {
					TypedHashMap<Byte,Object> params = jsonToMap(jsonParams);
					onOperationResponse(opCode, (short) returnCode, params);
				} else {
					// When "params" is not an object, its string form is delivered under key 0x01,
					// or "Login Refused" when it is missing, so the listener always receives a
					// map.
					String paramsString = jsonOpResp.optString("params", "Login Refused");
					TypedHashMap<Byte,Object> params = new TypedHashMap<Byte,Object>();
					params.put((byte)0x01, paramsString);
					onOperationResponse(opCode, (short) returnCode, params);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				debugReturn(0, "OperationResponse FAILED to parse");
			}
		} else if (obj instanceof String) {
			// A bare string reply is delivered as op code 109 with return code 1, with the string
			// under key 0x01.
			TypedHashMap<Byte,Object> params = new TypedHashMap<Byte,Object>();
			params.put((byte)0x01,  obj);
			onOperationResponse(109, (short)0x01, params);
			
		} else {
			debugReturn(0, "OperationResponse FAILED to parse");
		}
		
	}
	
	/**
	 * Returns an empty map for null or JSON null instead of throwing, so callers never get null
	 * back.
	 */
	public static TypedHashMap<Byte, Object> jsonToMap(JSONObject json)
			throws JSONException {
		TypedHashMap<Byte, Object> retMap = new TypedHashMap<Byte, Object>(Byte.class, Object.class);

		if(json != null && json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;	
	}
	
	/**
	 * Top-level keys are forced into a byte: "3" becomes 3, "300" wraps to 44, and a non-numeric
	 * key is stored under 0. Later keys that land on the same byte overwrite earlier ones. Nested
	 * objects go through toLongMap and keep wider keys, while arrays go through toList.
	 */
	public static TypedHashMap<Byte, Object> toMap(JSONObject object)
			throws JSONException {
		TypedHashMap<Byte, Object> map = new TypedHashMap<Byte,Object>(Byte.class, Object.class); 

		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if (value == null || value == JSONObject.NULL) {
				value = null;
			} else if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toLongMap((JSONObject) value);
			}
			// numeric keys are reduced to a byte; unparsable keys fall back to 0
			Byte myKey = 0x00;
			Integer tempKey = 0;
			try {
				tempKey = Integer.parseInt(key);
				myKey = (byte)(tempKey.byteValue()&0xFF);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			map.put(myKey, value);
		}
		return map;
	}

	/**
	 * Keys stay numeric but take the type chosen by the range checks: "5" becomes Byte 5, "1000"
	 * becomes Integer 1000 and "5000000000" becomes Long. A key that does not parse becomes 0.
	 */
	public static HashMap toLongMap(JSONObject object) throws JSONException {
		HashMap<Object, Object> map = new HashMap<Object, Object>();

		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if (value == null || value == JSONObject.NULL) {
				value = null;
			} else if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toLongMap((JSONObject) value);
			}
			// keys are stored as the smallest fitting type: Byte, Integer or Long
			Long tempKey = 0L;
			try {
				tempKey = Long.parseLong(key);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Values up to 255 are stored as a Byte, so 200 becomes -56; negative keys also take
			// this branch and are truncated to a byte.
			if (tempKey <= 0xff) {
				try {
					map.put(((Long)tempKey).byteValue(), value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (tempKey <= 2147483647L) {
				try {
					map.put(((Long)tempKey).intValue(), value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					map.put(tempKey, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * Objects inside arrays go through toMap, so their keys are forced to bytes, unlike objects
	 * nested directly in objects, which go through toLongMap.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}
	
	/**
	 * Null and empty messages are skipped.
	 */
	public static void log(String str) {
		if (str != null && str.length() > 0) {
			Log.d("CribbageProNC_LOG", str);
		}
	}

	/**
	 * Replaces any previous listener, since only one receives callbacks.
	 */
	public void setListener(NodeClientListener listener) {
		localRefListener = listener;
	}
	
	/** Changing the debug output level is not supported.
	 * 
	 * @param desiredLevel debugLevel the debug level desired
	 * @return always false
	 */
	public boolean setDebugOut(int desiredLevel) {
		return false;
	}

	public static NodeClient getInstance() {
		return getInstance(false);
	}
	
	/**
	 * refresh=true always builds a new instance. The old socket is disconnected, whether connected
	 * or still connecting. URISyntaxException is rethrown unchecked.
	 */
	public static NodeClient getInstance(boolean refresh) {
		if(instance == null || refresh) {
			try {
				if(instance != null && instance.mSocket != null) {
					instance.mSocket.disconnect();
					instance = null;
				}
				// The new instance starts with no listener and in DISCONNECTED, so setListener and
				// connect must be called again after a refresh.
				instance = new NodeClient();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return instance;
	}
	
	/**
	 * Sends the room name and the create flag; true only means the emit was issued.
	 */
	public boolean opJoin(String room, boolean createIfNotExists) {
		if (mSocket != null) {
			mSocket.emit("opJoin", room, createIfNotExists);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the manager's timeout, the same setting the constructor starts at 15000 ms.
	 */
	public void setDisconnectTimeout(long millis) {
		mSocket.io().timeout(millis);
	}

	
}
