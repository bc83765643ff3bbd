// Stand-in for the game part of the socket.io game server, for tests and tries on this machine (not the real service).
// It holds the deck of each game that lobby.js starts (GAME_START): it draws the cut for the deal, shuffles and deals
// (CARD_DATA), reveals the starter (CUT_CARD) and, for the show, the cards a player has not seen (DO_SHOW); it relays each
// player's discard, plays, Gos, readiness and rematch to the other, records the scores the clients claim (MANUAL_SCORE,
// REQUEST_MUG) and ends the game at 121 (GAME_SUMMARY, GAME_OVER; lobby.js records the win). Leaving for good (ABANDON
// without save) or running out of a timed room's turn limit (PLAY_TIME_EXPIRED) loses the game (OPP_FORFEIT to the
// other). Each game message carries the room's next key (11) and stays in the player's cache: a player who rejoins after
// a dropped connection gets it (PLAYER_CACHE) and resends the own actions the server missed, and a saved game resumed
// from the lobby replays the hand in play (PLAYER_CACHE_SAVED). Keys and layouts are those ConnectionHandler reads
// (map/net.md section 2).
'use strict';
const crypto = require('crypto');
const store = require('./store');
const { ops, commands, event, toPlayer, byIndex } = require('./socket');
const lobby = require('./lobby');

const other = (r, id) => r.players.find((o) => o !== id);
const rank = (card) => card % 13; // card = suit * 13 + rank, ace 0 to king 12
const value = (card) => Math.min(10, rank(card) + 1);
function shuffled() {
  const deck = [...Array(52).keys()];
  for (let i = 51; i > 0; i--) {
    const j = crypto.randomInt(i + 1);
    [deck[i], deck[j]] = [deck[j], deck[i]];
  }
  return deck;
}

// A game message to one player (110 to the player, 112 on the room channel), kept in the player's cache and sent if the
// player is connected
function send(r, id, opCode, params) {
  const msg = { ...params, 11: ++r.key };
  r.game.cache[id].push({ 10: msg[11], 11: opCode === 110 ? 0 : 1, 12: msg });
  toPlayer(id, opCode, msg);
}
const toRoom = (r, params) => r.players.forEach((id) => send(r, id, 112, params));

// A new game: the dealer's card of the cut for the deal is the lower of two of different ranks
function newGame(r, dealer) {
  const deck = shuffled();
  const cuts = [deck[0], deck.find((c) => rank(c) !== rank(deck[0]))].sort((a, b) => rank(a) - rank(b));
  const g = r.game = { dealer, dealCut: { [dealer]: cuts[0], [other(r, dealer)]: cuts[1] }, cutDone: new Set(), cache: {},
    clientKey: {}, scores: {}, prev: {}, pegs: {}, hands: {}, handStart: {}, discards: {}, crib: [], ready: new Set(),
    again: new Set(), waiting: [], over: false };
  r.players.forEach((id) => {
    g.cache[id] = [];
    g.clientKey[id] = -1;
    g.scores[id] = g.prev[id] = g.pegs[id] = 0;
  });
}

// The players the game waits for. In a timed room each has limitSeconds: TIMER_OFFSET (20, 12 the seconds gone, -1 for
// none) starts or stops each screen's timer, and the first still waited for when the time runs out loses.
function wait(r, g, ids) {
  g.waiting = ids;
  clearTimeout(g.timer);
  if (r.limitSeconds >= 99 || g.over) return;
  g.since = Date.now();
  r.players.forEach((id) => send(r, id, 110, { 10: 20, 12: ids.includes(id) ? 0 : -1 }));
  if (ids.length) g.timer = setTimeout(() => expire(r, g), r.limitSeconds * 1000);
}
function expire(r, g) {
  if (g.over || lobby.rooms.get(r.id) !== r) return;
  const late = g.waiting[0];
  toPlayer(late, 110, { 10: 29 }); // PLAY_TIME_EXPIRED
  gameOver(r, g, other(r, late), 81);
}

// The end: each player gets the summary (99: 12 the other's hand, 13 own hand, 14 crib, 15 the other's score, 16 own
// pegging, 17 own score, 18 the other's pegging, 19 dealer, 20 gold, 21 gold won), then GAME_OVER (17) or, the winner of
// a forfeit, OPP_FORFEIT (81). A contest's gold goes from the loser to the winner; a room counted by hand counts for
// both players' games counted by hand.
function gameOver(r, g, winner, cmd) {
  g.over = true;
  wait(r, g, []);
  lobby.recordWin(winner, other(r, winner));
  r.players.forEach((id) => {
    const p = store.player(id), o = other(r, id), won = id === winner;
    p.gold = won ? p.gold + r.gold : Math.max(0, p.gold - r.gold);
    if (!r.autoPeg) p.manGames++;
    send(r, id, 110, { 10: 99, 12: g.hands[o] || [], 13: g.hands[id] || [], 14: g.crib, 15: g.scores[o], 16: g.pegs[id],
      17: g.scores[id], 18: g.pegs[o], 19: g.dealer, 20: p.gold, 21: won ? 2 * r.gold : 0 });
    if (cmd === 17 || won) send(r, id, 112, { 10: cmd });
  });
}

// A command of a player in a started game, taken once: one whose client key (11) was had before (a resent cache) is not
const inGame = (fn) => (socket, params, p) => {
  const r = lobby.roomOf(p.id), g = r && r.started && r.game;
  if (!g || !(params['11'] > g.clientKey[p.id])) return;
  g.clientKey[p.id] = params['11'];
  fn(r, g, p.id, params);
};

// GAME_START (16): lobby.js starts the game (with its dealer) and the deck is made here; a saved game's players back
// from the lobby get PLAYER_CACHE_SAVED (79) once both are there: 11 the messages of the hand in play, 12 dealer, 13/14
// own and other score, 15 own discards, 16 ready for the next deal, 17/18 the scores before the last claims (the back
// pegs), 19 whether the player made the room
const start = commands[16];
commands[16] = (socket, params, p) => {
  const r = lobby.roomOf(p.id);
  if (r && !r.started && r.game && r.allowed) return resume(r, p);
  start(socket, params, p);
  if (r && r.started && !r.game) newGame(r, r.dealer);
};
function resume(r, p) {
  r.ready.add(p.id);
  if (r.players.length < 2 || r.ready.size < 2) return;
  r.started = true;
  const g = r.game, ready = g.ready;
  g.ready = new Set();
  r.players.forEach((id) => {
    const o = other(r, id);
    g.clientKey[id] = -1;
    toPlayer(id, 110, { 10: 79, 11: byIndex(g.cache[id].slice(g.handStart[id] ?? g.cache[id].length)),
      12: g.dealer === id ? 1 : 0, 13: g.scores[id], 14: g.scores[o], 15: g.discards[id] || [], 16: ready.has(id) ? 1 : 0,
      17: g.prev[id], 18: g.prev[o], 19: r.owner === id ? 1 : 0 });
  });
  wait(r, g, g.waiting);
}

// DEAL_CUT_CARD (47): the player's card of the cut for the deal, to both (12 card, 13 player); then the dealer deals
commands[47] = inGame((r, g, id) => {
  toRoom(r, { 10: 47, 12: g.dealCut[id], 13: id });
  g.cutDone.add(id);
  if (g.cutDone.size === 2) wait(r, g, [g.dealer]);
});

// DEAL_CARDS (18): the dealer deals six to each (CARD_DATA 4, 12 the cards); a saved game replays from here
commands[18] = inGame((r, g, id) => {
  Object.assign(g, { dealer: id, deck: shuffled(), crib: [], discards: {}, plays: [], count: 0, gos: new Set(), ready: new Set() });
  r.players.forEach((pid, i) => {
    g.hands[pid] = g.deck.slice(6 * i, 6 * i + 6);
    g.handStart[pid] = g.cache[pid].length;
    send(r, pid, 110, { 10: 4, 12: g.hands[pid] });
  });
  wait(r, g, [...r.players]);
});

// PLAYER_DISCARD (21, 12 and 13 the cards): to the crib, and the other is told (21); then the pone cuts
commands[21] = inGame((r, g, id, params) => {
  const cards = [params['12'], params['13']];
  g.discards[id] = cards;
  g.hands[id] = g.hands[id].filter((c) => !cards.includes(c));
  g.crib.push(...cards);
  send(r, other(r, id), 110, { 10: 21 });
  wait(r, g, [g.discards[other(r, id)] ? other(r, g.dealer) : other(r, id)]);
});

// CUT_CARD (23, 12 where): the starter, from the cards not dealt, to both; the pone leads
commands[23] = inGame((r, g, id, params) => {
  toRoom(r, { 10: 23, 12: g.deck[12 + ((params['12'] % 40) + 40) % 40] });
  wait(r, g, [id]);
});

// CARD_PLAY (24, 12 card, 13 auto Go) and PLAY_GO (25), to both with the player (14 / 12). The turn, for the timer, as
// the screens reckon it: a player who said Go sits out the count; at 31, or once both said Go, a new count begins with
// the other of the last to play; after the eighth card the show waits for both players to be ready.
const newCount = (r, g, next) => { g.count = 0; g.gos.clear(); wait(r, g, [next]); };
commands[24] = inGame((r, g, id, params) => {
  toRoom(r, { 10: 24, 12: params['12'], 13: params['13'] ? 1 : 0, 14: id });
  g.plays.push(params['12']);
  g.count += value(params['12']);
  g.last = id;
  const o = other(r, id);
  if (g.plays.length === 8) wait(r, g, [...r.players]);
  else if (g.count === 31) newCount(r, g, o);
  else wait(r, g, [g.gos.has(o) ? id : o]);
});
commands[25] = inGame((r, g, id) => {
  toRoom(r, { 10: 25, 12: id });
  g.gos.add(id);
  if (g.gos.size === 2) newCount(r, g, other(r, g.last));
  else wait(r, g, [other(r, id)]);
});

// DO_SHOW (26): the show's cards for the player: own hand, the other's hand, the other's discards
commands[26] = inGame((r, g, id) => {
  const o = other(r, id);
  send(r, id, 110, { 10: 26, 12: [...g.hands[id], ...g.hands[o], ...(g.discards[o] || [])] });
});

// PLAYER_READY (22): the show is over on this screen; the other is told (22); then the next dealer deals
commands[22] = inGame((r, g, id) => {
  send(r, other(r, id), 110, { 10: 22 });
  g.ready.add(id);
  wait(r, g, [g.ready.size === 2 ? other(r, g.dealer) : other(r, id)]);
});

// MANUAL_SCORE (42) and REQUEST_MUG (44), 12 what for (0 pegging, 1 hand, 2 crib), 13 points: added to the claimer's
// score and shown to both (43 / 45: 12 claimer, 13 what for, 14 points, 15 score); 121 ends the game
const claim = (result) => inGame((r, g, id, params) => {
  if (g.over) return;
  const points = Number(params['13']) || 0;
  g.prev[id] = g.scores[id];
  g.scores[id] += points;
  if (params['12'] === 0) g.pegs[id] += points;
  toRoom(r, { 10: result, 12: id, 13: params['12'], 14: points, 15: g.scores[id] });
  if (g.scores[id] >= 121) gameOver(r, g, id, 17);
});
commands[42] = claim(43);
commands[44] = claim(45);

// PLAY_AGAIN (30) and PLAY_AGAIN_REJECTED (31) after the game, to the other; once both want it a new game begins (GAME_START
// with key 1 and the dealer flag), the loser dealing
commands[30] = inGame((r, g, id) => {
  if (!g.over) return;
  send(r, other(r, id), 110, { 10: 30 });
  g.again.add(id);
  if (g.again.size < 2) return;
  const loser = g.scores[id] < g.scores[other(r, id)] ? id : other(r, id);
  r.key = 0;
  newGame(r, loser);
  r.players.forEach((pid) => send(r, pid, 112, { 10: 16, 12: pid === loser ? 1 : 0 }));
});
commands[31] = inGame((r, g, id) => send(r, other(r, id), 110, { 10: 31 }));

// ABANDON (13): leaving a game for good forfeits it; left with save (11: 1) its timer stops and lobby.js keeps it
const abandon = commands[13];
commands[13] = (socket, params, p) => {
  const r = lobby.roomOf(p.id), g = r && r.started && r.game;
  if (g && !g.over && params['11'] !== 1) gameOver(r, g, other(r, p.id), 81);
  else if (g) clearTimeout(g.timer);
  abandon(socket, params, p);
};

// Rejoin (opcode 255, "248" key 11 "Rejoin") after a dropped connection: the player leaves the lobby it logged back into,
// gets its cache (PLAYER_CACHE 39: the client replays what it missed, then answers with its own actions) and, when the
// game waits for it, the seconds gone of its turn
const join = ops[255];
ops[255] = (socket, params, p) => {
  join(socket, params, p);
  const r = lobby.roomOf(p.id), g = r && r.game;
  if ((params['248'] || {})['11'] !== 'Rejoin' || !g || r.id !== String(params['255'])) return;
  lobby.leaveLobby(p);
  event(socket, 110, { 10: 39, 11: byIndex(g.cache[p.id]) });
  if (g.waiting.includes(p.id) && r.limitSeconds < 99) send(r, p.id, 110, { 10: 20, 12: Math.floor((Date.now() - g.since) / 1000) });
};

// PLAYER_CACHE (39) from a client: its recent actions (10 key, 13 the command), of which those not yet had are taken now
commands[39] = (socket, params, p) => Object.values(params['11'] || {}).sort((a, b) => a['10'] - b['10'])
  .forEach((entry) => entry['13'] && entry['13']['10'] !== 39 && commands[entry['13']['10']]
    && commands[entry['13']['10']](socket, entry['13'], p));

exports.register = () => {};
