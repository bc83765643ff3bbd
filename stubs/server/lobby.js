// Stand-in for the lobby side of the socket.io game server, for tests and tries on this machine (not the real
// service): the lobby channel (players, open rooms, chat), rooms created and joined with their password, invitation
// and level checks, the game start once both players of a room are ready, friends and friend requests, private
// messages, player data, ratings, versus stats and saved games, kept in memory for the run and relayed between the
// connected clients. Keys and layouts are those ConnectionHandler reads (map/net.md section 2). The game part takes
// its rooms from here: exports.rooms (id -> room, with the dealer of a started game), roomOf(player id), recordWin and
// leaveLobby.
'use strict';
const crypto = require('crypto');
const store = require('./store');
const { ops, commands, onJoin, onLeave, event, respond, toPlayer, byIndex } = require('./socket');

const LOBBY = 'CribbagePro_!Lobby!';
const lobby = new Map(); // player id -> socket, for the players in the lobby channel
const rooms = new Map(); // room id -> { id, name, password, owner, players: [ids], ready: Set, key, options..., started }
const saved = new Map(); // room id -> a saved game: the room with its two players and a start time
const messages = new Map(); // message id -> { id, from, to, subject, body, read, sent }
const versus = new Map(); // "winner id:loser id" -> games won
let lastRoomId = 1000, lastMessageId = 1000;

const { player } = store;
const level = (p) => store.level(p.multiPoints);
const roomOf = (id) => [...rooms.values()].find((r) => r.players.includes(id));
const toLobby = (opCode, params, except) => lobby.forEach((s, id) => id !== except && event(s, opCode, params));
const toRoom = (r, params, except) => r.players.forEach((id) => id !== except && toPlayer(id, 112, params));

// a player as getPlayerInfo reads it: 10 id, 11 avatar, 12 level, 13 name, 14 custom avatar, 15 online, 18 stars (0: no
// client sends RATE_PLAYER, so nobody is rated), 19 points, 20 games, 21 games counted by hand, 22 address, 23 avatar
// bytes (hex)
const playerMap = (p, extra) => ({ 10: p.id, 11: p.avatarId, 12: level(p), 13: p.name, 14: p.customAvatar ? 1 : 0,
  15: store.online.has(p.id) ? 1 : 0, 18: 0, 19: p.multiPoints, 20: p.multiGames.length, 21: p.manGames, 22: p.address ? 1 : 0,
  ...(p.customAvatar && p.caid ? { 23: p.caid } : {}), ...extra });

// a room as getRoomInfos reads it into RoomInfo(id, maxPlayers, started, limitSeconds, lat, lon, createStamp, name, private,
// autoPeg, mug, bestOf, gold, chat, points, levelMin), with its players and a saved game's start time
const roomMap = (r) => ({ 10: r.id, 11: 2, 12: r.limitSeconds, 13: 0, 14: 0, 15: r.createStamp, 16: r.started ? 1 : 0,
  17: r.password ? 1 : 0, 18: r.name, 19: r.autoPeg ? 1 : 0, 20: r.mug ? 1 : 0,
  21: Object.fromEntries(r.players.map((id) => [id, playerMap(player(id))])), 22: r.bestOf, 23: r.gold, 24: r.chat ? 1 : 0,
  25: r.points ? 1 : 0, 26: r.scheduledStart, 27: 0, 28: r.rescheduled, 29: r.invited, 30: r.levelMin });

// ROOM_CREATED (6) for the lobby and ROOM_CREATED_CONFIRM (7, with 35: the creator has an address) for the creator,
// read as LobbyHandler.roomCreated(roomId 11, lat 12, creator, limitSeconds 16, lon 17, gamePoints 18, createStamp 19,
// name 21, autoPeg 20, mug 23, chat 24, bestOf 26, gold 27 (ConnectionHandler's names), contest, competitive 29, private 30, start 31,
// invited 32, level 33); the creator is (name 22, id 13, avatar 14, level 15, custom avatar 25, stars 28, avatar 34)
function createdMap(r, cmd) {
  const o = player(r.owner);
  return { 10: cmd, 11: r.id, 12: 0, 13: o.id, 14: o.avatarId, 15: level(o), 16: r.limitSeconds, 17: 0, 18: r.points ? 1 : 0,
    19: r.createStamp, 20: r.autoPeg ? 1 : 0, 21: r.name, 22: o.name, 23: r.mug ? 1 : 0, 24: r.chat ? 1 : 0,
    25: o.customAvatar ? 1 : 0, 26: r.bestOf, 27: r.gold, 28: 0, 29: 0, 30: r.password ? 1 : 0, 31: r.scheduledStart, 32: r.invited,
    33: r.levelMin, ...(o.customAvatar && o.caid ? { 34: o.caid } : {}), ...(cmd === 7 ? { 35: o.address ? 1 : 0 } : {}) };
}

const open = (r) => !r.started && r.players.length < 2;
const listed = (r) => open(r) && !r.allowed; // saved games come back for their own players only
const lobbyData = () => ({ 10: 3, 11: byIndex([...rooms.values()].filter(listed).map(roomMap)),
  13: Object.fromEntries([...lobby.keys()].map((id) => [id, player(id).name])) });

function enterLobby(socket, p) {
  if (!lobby.has(p.id)) toLobby(111, { 10: 1, 11: p.name, 12: p.id });
  lobby.set(p.id, socket);
  event(socket, 111, lobbyData());
}

function leaveLobby(p) {
  if (lobby.delete(p.id)) toLobby(111, { 10: 2, 12: p.id });
}

// A player leaves a room: the others are told (ROOM_LEFT); a room left by its owner, or by everyone, is dropped from
// the lobby, and one its other player left is open again. A started game left with save is kept as a saved game.
function leaveRoom(p, save) {
  const r = roomOf(p.id);
  if (!r) return;
  if (save && r.started) saveGame(r);
  r.players = r.players.filter((id) => id !== p.id);
  r.ready.delete(p.id);
  toRoom(r, { 10: 11, 11: ++r.key, 12: r.started ? 1 : 0, 13: playerMap(p) });
  if (r.started || r.owner === p.id || !r.players.length) {
    rooms.delete(r.id);
    if (!r.started) toLobby(111, { 10: 12, 11: r.id });
  } else {
    toLobby(111, createdMap(r, 6));
  }
}

function saveGame(r) {
  saved.set(r.id, { ...r, players: [...r.players], ready: new Set(), started: false, scheduledStart: Date.now() + 86400000 });
}

function recordWin(winner, loser) {
  versus.set(winner + ':' + loser, (versus.get(winner + ':' + loser) || 0) + 1);
}

// opcode 255: create ("248" holds the options, key 13 the name), rejoin ("248" key 11 "Rejoin") or join a room
ops[255] = (socket, params, p) => {
  const g = params['248'] || {};
  if (g['13'] !== undefined) return createRoom(socket, p, String(params['255'] || ''), g);
  if (g['11'] === 'Rejoin') {
    const r = roomOf(p.id);
    return event(socket, 110, r && r.id === String(params['255']) ? { 10: 37, 11: r.id } : { 10: 36, 11: String(params['255']), 12: 'The game is over.' });
  }
  joinRoom(socket, p, String(params['255']), String(g['10'] || ''));
};

// sendCreateRoom's generic options, as ShowGamesListTabHostActivity.createGame fills them: 10 game type bits
// (1 counted by hand, 2 muggins, 4 chat), 11/12 the contest's gold, 14 password, 16 rated for points, 17 lowest
// player level, 18 turn limit in seconds (99 none), 22 invited friend, 23 best of
function createRoom(socket, p, name, g) {
  leaveRoom(p);
  leaveLobby(p);
  const r = { id: String(++lastRoomId), name, password: String(g['14'] || ''), owner: p.id, players: [p.id], ready: new Set(), key: 0,
    autoPeg: !(g['10'] & 1), mug: !!(g['10'] & 2), chat: !!(g['10'] & 4), gold: Number(g['11']) || 0, points: g['16'] === 1,
    levelMin: Number(g['17']) || 0, limitSeconds: Number(g['18']) || 99, invited: Number(g['22']) || 0, bestOf: Number(g['23']) || 1,
    scheduledStart: 0, rescheduled: 0, createStamp: Date.now(), started: false };
  rooms.set(r.id, r);
  event(socket, 110, createdMap(r, 7));
  toLobby(111, createdMap(r, 6));
  toPlayer(r.invited, 110, { 10: 90, 11: p.id, 12: level(p), 13: p.name, 14: r.gold, 15: r.id });
}

function joinRoom(socket, p, id, password) {
  if (!rooms.has(id) && saved.has(id) && saved.get(id).players.includes(p.id)) { // a saved game comes back to life
    const s = saved.get(id);
    saved.delete(id);
    rooms.set(id, { ...s, owner: p.id, players: [], allowed: s.players, scheduledStart: 0 });
  }
  const r = rooms.get(id);
  const refuse = !r ? 'This game is no longer available.'
    : !open(r) ? 'This game is full.'
    : r.allowed && !r.allowed.includes(p.id) ? 'This is a saved game of other players.'
    : r.password && r.password !== password ? 'Incorrect password.'
    : r.invited && r.invited !== p.id && r.owner !== p.id ? 'This game is by invitation only.'
    : level(p) < r.levelMin ? 'Your level is too low for this game.' : null;
  if (refuse) return event(socket, 110, { 10: 9, 11: id, 12: refuse });
  leaveRoom(p);
  leaveLobby(p);
  r.players.push(p.id);
  // ROOM_JOINED to the joiner, read as roomJoined(roomId 11, players 15, lat 12, autoPeg 13, b 14, lon 16, points 17,
  // started 18, competitive 19, start 20, private 22); ROOM_JOINED with the joiner to the others; the room is full
  event(socket, 110, { 10: 8, 11: r.id, 12: 0, 13: r.autoPeg ? 1 : 0, 14: 0,
    15: Object.fromEntries(r.players.map((pid) => [pid, playerMap(player(pid))])), 16: 0, 17: r.points ? 1 : 0,
    18: r.started ? 1 : 0, 19: 0, 20: r.scheduledStart, 22: r.password ? 1 : 0 });
  toRoom(r, { 10: 8, 11: r.id, 12: p.id, 13: p.avatarId, 14: level(p), 15: p.name, 16: p.customAvatar ? 1 : 0, 18: 0,
    ...(p.customAvatar && p.caid ? { 21: p.caid } : {}) }, p.id);
  if (r.players.length === 2) toLobby(111, { 10: 10, 11: r.id });
}

onJoin.push((socket, room, reconnect, p) => {
  if (room !== LOBBY) return;
  respond(socket, 255, 0, {});
  if (!reconnect) leaveRoom(p); // back from a game screen
  enterLobby(socket, p);
});
onLeave.push((socket, p) => {
  if (store.online.has(p.id)) return; // logged in again on another socket
  leaveLobby(p);
  const r = roomOf(p.id);
  if (r && !r.started) leaveRoom(p); // a started game waits for its player to reconnect
});

// GAME_START (16): this player's game screen is ready; with both players ready each is told the game starts (112,
// 11 the game's first message key, 12 dealer) and the lobby that the room is gone
commands[16] = (socket, params, p) => {
  const r = roomOf(p.id);
  if (!r || r.started) return;
  r.ready.add(p.id);
  if (r.players.length < 2 || r.ready.size < 2) return;
  r.started = true;
  const dealer = r.dealer = r.players[crypto.randomInt(2)];
  r.key = 1;
  r.players.forEach((id) => {
    player(id).multiGames.push(Date.now());
    toPlayer(id, 112, { 10: 16, 11: r.key, 12: id === dealer ? 1 : 0 });
  });
  toLobby(111, { 10: 16, 11: r.id });
};
commands[13] = (socket, params, p) => leaveRoom(p, params['11'] === 1); // ABANDON, 11: save the game

// CHAT (0): to the lobby, or to the player's room, as "name: text"
commands[0] = (socket, params, p) => {
  const text = { 10: 0, 11: p.name + ': ' + params['11'] };
  if (lobby.has(p.id)) toLobby(111, text);
  else if (roomOf(p.id)) toRoom(roomOf(p.id), text);
};

// Friends. A player's list (FRIEND_LIST 54) holds each friend as 2 (3 when hidden), a request to answer as 1, and an
// own request waiting for an answer as 0, with the count of unread messages from that player (17).
const unread = (from, to) => [...messages.values()].filter((m) => m.from === from && m.to === to && !m.read).length;
function friendList(p) {
  const list = {};
  const add = (id, type) => player(id) && (list[id] = playerMap(player(id), { 16: type, 17: unread(id, p.id) }));
  p.friends.forEach((id) => add(id, p.hiddenFriends && p.hiddenFriends.has(id) ? 3 : 2));
  p.friendRequests.forEach((id) => add(id, 1));
  store.players.forEach((o) => o.friendRequests.has(p.id) && add(o.id, 0));
  return { 10: 54, 11: list };
}
const sendFriends = (...ps) => ps.forEach((p) => p && toPlayer(p.id, 110, friendList(p)));

commands[54] = (socket, params, p) => sendFriends(p);
commands[48] = (socket, params, p) => { // FRIEND_REQUEST, 11 the player's id as text
  const to = player(params['11']);
  if (to && to !== p && !p.friends.has(to.id)) to.friendRequests.add(p.id);
  event(socket, 110, { 10: 49, 11: p.friends.size });
  sendFriends(p, to);
};
commands[50] = (socket, params, p) => { // FRIEND_CONFIRM
  const from = player(params['11']);
  if (from && p.friendRequests.delete(from.id)) p.friends.add(from.id), from.friends.add(p.id);
  event(socket, 110, { 10: 52 });
  sendFriends(p, from);
};
commands[51] = (socket, params, p) => { // FRIEND_IGNORE
  p.friendRequests.delete(Number(params['11']));
  event(socket, 110, { 10: 53 });
  sendFriends(p, player(params['11']));
};
commands[59] = (socket, params, p) => { // FRIEND_HIDE: hides a friend, or shows a hidden one again
  const id = Number(params['11']);
  p.hiddenFriends = p.hiddenFriends || new Set();
  if (!p.hiddenFriends.delete(id)) p.hiddenFriends.add(id);
  sendFriends(p);
};
commands[73] = (socket, params, p) => { // FRIEND_DELETE: the friendship or request, both ways
  const o = player(params['11']);
  if (!o) return;
  p.friends.delete(o.id), o.friends.delete(p.id), p.friendRequests.delete(o.id), o.friendRequests.delete(p.id);
  sendFriends(p, o);
};

// Private messages. The list (56) holds a player's messages to this player as getPrivateMessage reads them into
// PrivateMessage(id, from, to, subject 13, text 14, read 15, sent 16); the recipient is told at once (NOTIFY_PM 74,
// read as notifyPM(id 11, from 12, level 13, name 14, subject 15, sent 16)).
commands[55] = (socket, params, p) => {
  const to = player(params['11']);
  if (!to) return;
  const m = { id: ++lastMessageId, from: p.id, to: to.id, subject: String(params['12'] || ''), body: String(params['13'] || ''), read: 0, sent: Date.now() };
  messages.set(m.id, m);
  event(socket, 110, { 10: 55 });
  toPlayer(to.id, 110, { 10: 74, 11: m.id, 12: p.id, 13: String(level(p)), 14: p.name, 15: m.subject, 16: m.sent });
  sendFriends(to);
};
commands[56] = (socket, params, p) => event(socket, 110, { 10: 56, 11: byIndex([...messages.values()]
  .filter((m) => m.from === Number(params['11']) && m.to === p.id)
  .map((m) => ({ 10: m.id, 11: m.from, 12: m.to, 13: m.subject, 14: m.body, 15: m.read, 16: m.sent }))) });
commands[57] = (socket, params, p) => { const m = messages.get(Number(params['11'])); if (m && m.to === p.id) m.read = 1; };
commands[58] = (socket, params, p) => { const m = messages.get(Number(params['11'])); if (m && (m.to === p.id || m.from === p.id)) messages.delete(m.id); };

// Player data (70 -> PLAYER_INFO 71), the player's gold (87 -> GOLD_UPDATE 60), ratings (68 -> RATING_DETAILS 69: id, name,
// average stars, then pairs of reason and count from key 14; none, as nobody is rated) and versus stats (91: id, name, own
// wins, their wins).
commands[70] = (socket, params, p) => player(params['11']) && event(socket, 110, { 10: 71, 11: playerMap(player(params['11'])) });
commands[87] = (socket, params, p) => event(socket, 110, { 10: 60, 11: p.gold, 12: 0 });
commands[68] = (socket, params, p) => {
  const o = player(params['11']);
  if (o) event(socket, 110, { 10: 69, 11: o.id, 12: o.name, 13: 0 });
};
commands[91] = (socket, params, p) => {
  const o = player(params['11']);
  if (o) event(socket, 110, { 10: 91, 11: o.id, 12: o.name, 13: versus.get(p.id + ':' + o.id) || 0, 14: versus.get(o.id + ':' + p.id) || 0 });
};

// Saved games: the list (77), and forfeit (78) or a day later (80) for one of them, each with a token of the player's
// (authtoken_2.php); the answers are 11 forfeits left or reschedules so far (-1 refused), 12 a date or the reason.
commands[77] = (socket, params, p) => event(socket, 110, { 10: 77, 11: byIndex([...saved.values()].filter((s) => s.players.includes(p.id)).map(roomMap)) });
function savedGameCommand(cmd, act) {
  commands[cmd] = (socket, params, p) => {
    const s = saved.get(String(params['12']));
    const token = store.tokens.get(String(params['13']));
    if (!s || !s.players.includes(p.id) || !token || token.id !== p.id) return event(socket, 110, { 10: cmd, 11: -1, 12: 'The saved game could not be found.' });
    store.tokens.delete(String(params['13']));
    event(socket, 110, { 10: cmd, ...act(s, p) });
  };
}
savedGameCommand(78, (s, p) => {
  saved.delete(s.id);
  recordWin(s.players.find((id) => id !== p.id), p.id);
  p.forfeits = (p.forfeits || 0) + 1;
  return { 11: Math.max(0, 3 - p.forfeits), 12: new Date().toISOString().slice(0, 10) };
});
savedGameCommand(80, (s) => ({ 11: ++s.rescheduled, 12: String(s.scheduledStart += 86400000) }));

exports.register = () => {};
Object.assign(exports, { rooms, roomOf, recordWin, leaveLobby });
