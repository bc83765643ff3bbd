/*
 * Holds the client's copy of one game room: its id, the list of seated players and the room's
 * settings and schedule, filled either from a RoomInfo or from an id and player list and then
 * adjusted through setters. Equality, hashing and ordering depend on the id alone, so two
 * instances with different settings still match in sets and sorted collections. The order of the
 * player list carries meaning: index 0 is reported as the owner, and setCreator with a player id
 * can move that player from index 1 to index 0. A scheduled start time above 100 marks a saved
 * game, and the timing helpers compare that time against the current clock in whole minutes.
 */
package com.norrato.cribbage.client;

import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.RoomInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class ClientRoom implements Comparable<ClientRoom>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Divisor for turning millisecond differences into whole minutes; Java long division truncates
     * toward zero, so 119,999 ms gives 1 minute and -119,999 ms gives -1.
     */
    private static final long MinuteInMilliseconds = 60 * 1000;
    /**
     * Equals 10,080 minutes; isSimilarTimeToNow only does its time-of-day match for logged-in
     * players whose saved game starts no more than this far ahead.
     */
    private static final long SevenDaysInMinutes = 7 * 24 * 60;

    private String id;
    private boolean started;
    /**
     * Every constructor assigns a fresh list here, so it is non-null after construction; the entry
     * at index 0 is what getOwnerPlayer returns.
     */
    private ArrayList<PlayerInfo> players;
    private boolean creator;
    private String name;
    private int limitSeconds;
    private int lat;
    private int lon;
    /**
     * Starts at 2 unless setMaxPlayers changes it; isFull compares the list size against it.
     */
    private int maxPlayers = 2;
    private int distance;
    private long createStamp;
    private boolean userAutoPeg;
    private boolean allowMug;
    /**
     * Epoch milliseconds of a planned start; isSavedGame treats any value of 100 or less,
     * including the default 0, as no schedule.
     */
    private long scheduledStartTime;
    private int bestOfGames;
    private boolean playerWaiting = false;
    private boolean isPrivate = false;
    private String password;
    private boolean gameChat = true;
    private boolean gamePoints = true;
    private int rescheduleCount;
    private boolean forcePlayerReady = false;
    private long invitedFriendPlayerId = 0;
    private boolean disabled = false;
    private int playerLevelMin = 0;
    private boolean competitiveMode = false;
    private int seasonPlacementMatchesRequired = 0;
    private int goldValue;

    /**
     * Starts with no players and not started; all remaining settings keep their field defaults
     * until setters run.
     */
    public ClientRoom(String id) {
        this(id, false, new ArrayList<PlayerInfo>(0));
    }
    
    /**
     * Duplicate detection uses PlayerInfo.equals through contains, so an equal entry is not added
     * twice. The current creator flag is then reapplied with playerId, which may reorder the list:
     * with creator true and the list [opponent, playerId's entry], it becomes [playerId's entry,
     * opponent].
     */
    public void addPlayer(PlayerInfo player, long playerId){
    	if(!players.contains(player)){
    		players.add(player);
    	}
    	setCreator(creator, playerId);
    }
    
    /**
     * Only the id is compared, so rooms with different players or settings are equal when their
     * ids match; the getClass test keeps a subclass instance from equaling a ClientRoom. The id
     * must be non-null here, as in hashCode and compareTo, since each calls a method on it.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if((obj == null) ||(obj.getClass() != this.getClass()))
            return false;
        
        ClientRoom cr = (ClientRoom) obj;
        if (!id.equals(cr.id)) {
        	return false;
        }
        
        return true;
    }
    
    public int getBestOfGames() {
		return bestOfGames;
	}

    public long getCreateStamp() {
        return createStamp;
    }
    
    public int getDistance() {
		return distance;
	}
    
    public int getGoldValue() {
        return goldValue;
    }

    public String getId() {
        return id;
    }

    public long getInvitedFriendPlayerId() {
        return invitedFriendPlayerId;
    }

    public int getLat() {
        return lat;
    }
    
    public int getLimitSeconds() {
        return limitSeconds;
    }
    
    public int getLon() {
        return lon;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    /**
     * Returns 0 for rooms without a saved schedule. Otherwise the result is truncated toward zero
     * and turns negative once the start has passed, so a start 90 seconds ahead gives 1 and one 90
     * seconds ago gives -1.
     */
    public long getMinutesUntilStart() {
        if(isSavedGame()) {
            return (scheduledStartTime - System.currentTimeMillis()) / MinuteInMilliseconds;
        }
        
        return 0;
    }

    /**
     * Linear search by player id; returns null when no entry matches, including for an empty list.
     */
    public PlayerInfo getMyPlayerInfo(long myPlayerId) {
        if(players.size() > 0) {
            for(PlayerInfo player : players) {
                if(player.getPlayerId() == myPlayerId) {
                    return player;
                }
            }
        }
        return null;
	}

    public String getName() {
        return name;
    }

    /**
     * Returns the name of the first entry in list order whose id differs from myPlayerId; with
     * more than two players only that earliest one is reported, and null means every entry matched
     * or the list is empty.
     */
    public String getOpponentName(long myPlayerId) {
        if(players.size() > 0) {
            for(PlayerInfo player : players) {
                if(player.getPlayerId() != myPlayerId) {
                    return player.getName();
                }
            }
        }
        
        return null;
    }

    public PlayerInfo getOpponentPlayer(long myPlayerId) {
        if(players.size() > 0) {
            for(PlayerInfo player : players) {
                if(player.getPlayerId() != myPlayerId) {
                    return player;
                }
            }
        }
        
        return null;
    }

    /**
     * Same search as getOpponentPlayer, but -1 stands for no opponent found.
     */
    public long getOpponentPlayerId(long myPlayerId) {
        if(players.size() > 0) {
            for(PlayerInfo player : players) {
                if(player.getPlayerId() != myPlayerId) {
                    return player.getPlayerId();
                }
            }
        }
        
        return -1;
    }

    /**
     * Treats position 0 as the owner, so its answer depends on the ordering that
     * setCreator(boolean, long) and addPlayer maintain.
     */
    public PlayerInfo getOwnerPlayer() {
        if(players.size() > 0) {
            return players.get(0);
        }
        return null;
    }
    
    public String getPassword() {
        return password;
    }

    public int getPlayerCount() {
        return players != null ? players.size() : 0;
    }

    public int getPlayerLevelMin() {
		return playerLevelMin;
	}
    
    /**
     * Hands back the internal list itself, so callers that modify it change this room directly and
     * bypass the duplicate check in addPlayer.
     */
    public ArrayList<PlayerInfo> getPlayers() {
        return players;
    }

    public int getRescheduleCount() {
        return rescheduleCount;
    }
    
    public long getScheduledStartTime() {
        return scheduledStartTime;
    }

    public int getSeasonPlacementMatchesRequired() {
		return seasonPlacementMatchesRequired;
	}

    /**
     * Matches on player id rather than PlayerInfo.equals, unlike addPlayer and
     * removePlayer(PlayerInfo).
     */
    public boolean hasPlayer(long playerId) {
    	for(PlayerInfo p : players) {
            if(p.getPlayerId() == playerId) {
            	return true;
            }
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    public boolean isAllowMug() {
        return allowMug;
    }

    public boolean isCompetitiveMode() {
		return competitiveMode;
	}

    public boolean isCreator() {
        return creator;
    }

    public boolean isDisabled() {
		return disabled;
	}

    public boolean isForcePlayerReady() {
        return forcePlayerReady;
    }
    /**
     * Uses >= so a list that has grown past maxPlayers still counts as full, and a maxPlayers of 0
     * makes even an empty room full.
     */
    public boolean isFull() {
        return getPlayers().size() >= maxPlayers;
    }

    public boolean isGameChat() {
        return gameChat;
    }

    public boolean isGamePoints() {
        return gamePoints;
    }

    public boolean isPlayerWaiting() {
        return playerWaiting;
    }
    
    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Any start time above 100 counts as a schedule; the default 0, also set by the single-player
     * constructor, means not saved.
     */
    public boolean isSavedGame() {
        return scheduledStartTime > 100;
    }

    /**
     * Logged-in players get a time-of-day match: a start no more than seven days ahead, or already
     * past, is moved onto today's calendar date and accepted when within 30 minutes of now. For
     * example, a game set for three days from now at 19:10 checked at 19:00 gives a 10-minute gap
     * and returns true. Other players only get true when the real start is at most 30 minutes
     * ahead or already past. Calendar fields follow the default time zone through the Date
     * setters.
     */
    public boolean isSimilarTimeToNow(boolean isLoggedIn) {
        if(isSavedGame()) {
            long nowMs = System.currentTimeMillis();
            long timeDiffMinutes = (scheduledStartTime - nowMs) / MinuteInMilliseconds;
            if(isLoggedIn) {
                // A negative difference, meaning the start has passed, also satisfies this bound.
                if(timeDiffMinutes <= SevenDaysInMinutes) {
                    Date now = new Date(nowMs);
                    Date compare = new Date(scheduledStartTime);
                    // Dropping to day 1 before changing year and month stops Date's lenient
                    // rollover: a 31st moved into a 30-day month would otherwise spill into the
                    // following month.
                    compare.setDate(1);
                    compare.setYear(now.getYear());
                    compare.setMonth(now.getMonth());
                    compare.setDate(now.getDate());
                    // The gap is measured within a single day, so a 23:50 start checked at 00:05
                    // is almost 24 hours off and fails; truncation lets gaps just under 31 minutes
                    // pass.
                    if(Math.abs(compare.getTime() - now.getTime()) / MinuteInMilliseconds <= 30) {
                        return true;
                    }
                }
            } else {
                // Any past start also gives true here, since the difference is then negative.
                if(timeDiffMinutes <= 30) {
                    return true;
                }
            }
        }
        
        return false;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isUserAutoPeg() {
        return userAutoPeg;
    }

    /**
     * Removes the first entry equal to player by PlayerInfo.equals; nothing changes when none
     * matches.
     */
    public void removePlayer(PlayerInfo player) {
    	players.remove(player);
    }

	public void setAllowMug(boolean allowMug) {
        this.allowMug = allowMug;
    }

	public void setBestOfGames(int bestOfGames) {
		this.bestOfGames = bestOfGames;
	}

    public void setCompetitiveMode(boolean competitiveMode) {
		this.competitiveMode = competitiveMode;
	}

    public void setCreateStamp(long createStamp) {
        this.createStamp = createStamp;
    }

    /**
     * Sets only the flag; unlike setCreator(boolean, long) it leaves the player order untouched.
     */
    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

    public void setDistance(int distance) {
		this.distance = distance;
	}

    public void setForcePlayerReady(boolean forcePlayerReady) {
        this.forcePlayerReady = forcePlayerReady;
    }

    public void setGameChat(boolean gameChat) {
        this.gameChat = gameChat;
    }

    public void setGamePoints(boolean gamePoints) {
        this.gamePoints = gamePoints;
    }

    public void setGoldValue(int goldValue) {
        this.goldValue = goldValue;
    }

    public void setInvitedFriendPlayerId(long invitedFriendPlayerId) {
        this.invitedFriendPlayerId = invitedFriendPlayerId;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }
    
    public void setLimitSeconds(int limitSeconds) {
        this.limitSeconds = limitSeconds;
    }

    public void setLon(int lon) {
        this.lon = lon;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPlayerLevelMin(int playerLevelMin) {
		this.playerLevelMin = playerLevelMin;
	}

    public void setPlayerWaiting(boolean playerWaiting) {
        this.playerWaiting = playerWaiting;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setRescheduleCount(int rescheduleCount) {
        this.rescheduleCount = rescheduleCount;
    }

    public void setScheduledStartTime(long scheduledStartTime) {
        this.scheduledStartTime = scheduledStartTime;
    } 

    public void setSeasonPlacementMatchesRequired(int seasonPlacementMatchesRequired) {
		this.seasonPlacementMatchesRequired = seasonPlacementMatchesRequired;
	}

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setUserAutoPeg(boolean userAutoPeg) {
        this.userAutoPeg = userAutoPeg;
    }

    /**
     * Leaves out password, location, schedule and several other fields; players are printed
     * through each PlayerInfo's own toString.
     */
    @Override
    public String toString() {
        return "ClientRoom: " +
    			"ID[" +id +"] " +
    			"Name:" +name +":" +
    			"Started:" +started +":" +
    			"Creator:" +creator +":" +
    			"LimitSeconds:" +limitSeconds +":" +
    			"Private:" +this.isPrivate() +":" +
    			"UserAutoPeg:" +userAutoPeg +":" +
    			"AllowMug:" +allowMug +":" +
    			"BestOfGames:" +bestOfGames +":" +
    			"GameChat:" +gameChat +":" +
    			"GamePoints:" +gamePoints +" " +
    			"players:" +Arrays.deepToString(players.toArray());
    }

    /**
     * The collection is copied into a new list, so later changes to the caller's collection do not
     * reach this room.
     */
    public ClientRoom(String id, Collection<PlayerInfo> players) {
    	this(id, false, players);
    }
    
    /**
     * Orders rooms by comparing ids as strings, which agrees with equals because both use only the
     * id.
     */
    @Override
	public int compareTo(ClientRoom o) {
		return this.id.compareTo(o.id);
	}

    /**
     * Stops at the first entry with that id, so only one is removed even if several share it;
     * removing through the iterator avoids a ConcurrentModificationException during the scan.
     */
    public void removePlayer(long playerId) {
    	Iterator<PlayerInfo> iterator = players.iterator();
    	while (iterator.hasNext()) {
    		if (iterator.next().getPlayerId() == playerId) {
    			iterator.remove();
    			break;
    		}
    	}
	}

	/**
	 * Only the first two entries are ever examined, and nothing moves with fewer than two players.
	 * A swap happens only when the flag disagrees with the player at index 0 and the entry at
	 * index 1 has myPlayerId: creator true with [id 7, id 3] and myPlayerId 3 becomes [id 3, id
	 * 7], while creator false with [id 3, id 7] stays as is because index 1 is not 3.
	 */
	public void setCreator(boolean creator, long myPlayerId) {
		this.creator = creator;
        
        //make my info the first in the list if needed.
        if (players.size() > 1) {
        	PlayerInfo first = players.get(0);
        	if ((creator && first != null && first.getPlayerId() != myPlayerId) ||
        			(!creator && first != null && first.getPlayerId() == myPlayerId)) {
        		PlayerInfo second = players.get(1);
        		if (second != null && second.getPlayerId() == myPlayerId) {
        		
        			// Swapping the two entries leaves anything past index 1 in place.
	                players.set(0, second);
	                players.set(1, first);
        		}
        	}
        }
	}

	/**
	 * Seats exactly the given player, added as passed without copying; scheduledStartTime 0 keeps
	 * isSavedGame false, and maxPlayers keeps its default of 2.
	 */
	public ClientRoom(String id, PlayerInfo player) {
        this.id = id;
        this.started = false;
        this.players = new ArrayList<PlayerInfo>(1); 
        this.players.add(player);
        this.scheduledStartTime = 0;
        this.playerWaiting = false;
        this.rescheduleCount = 0;
        this.forcePlayerReady = false;
        setDisabled(false);
    }
    
    /**
     * Copies the room's player collection and most settings. Creator, password, distance and
     * seasonPlacementMatchesRequired are not read from the RoomInfo and keep their field defaults.
     */
    public ClientRoom(RoomInfo room) {
        this(room.getId(), room.isStarted(), room.getPlayers());
        this.setMaxPlayers(room.getMaxPlayers());
        this.setName(room.getName());
        this.setLimitSeconds(room.getLimitSeconds());
        this.setLat(room.getLat());
        this.setLon(room.getLon());
        this.setCreateStamp(room.getCreateStamp());
        this.setPrivate(room.isPrivate());
        this.setUserAutoPeg(room.isUserAutoPeg());
        this.setAllowMug(room.isAllowMug());
        this.setBestOfGames(room.getBestOfGames());
        this.setGoldValue(room.getGoldValue());
        this.setGameChat(room.isGameChat());
        this.setGamePoints(room.isGamePoints());
        this.setScheduledStartTime(room.getScheduledStartTime());
        this.setPlayerWaiting(room.isPlayerWaiting());
        this.setRescheduleCount(room.getRescheduleCount());
        this.setInvitedFriendPlayerId(room.getInvitedFriendPlayerId());
        this.setCompetitiveMode(room.isCompetitiveMode());
        // Reset to false rather than copied from the RoomInfo.
        this.forcePlayerReady = false;
        this.playerLevelMin = room.getPlayerLevelMin();
        setDisabled(false);
    }

    /**
     * Shared by the id-based and RoomInfo constructors; the ArrayList copy constructor throws
     * NullPointerException when players is null.
     */
    private ClientRoom(String id, boolean started, Collection<PlayerInfo> players) {
        this.id = id;
        this.started = started;
        this.players = new ArrayList<PlayerInfo>(players);
        this.playerWaiting = false;
        this.rescheduleCount = 0;
        this.forcePlayerReady = false;
        setDisabled(false);
    }
}
