// Stand-in state of the game's servers for one run, in memory (not the real service's data): players with
// their account, device, tokens, stats, achievements, friends and points, and who is connected to the
// socket.io game server. Shared by http.js, socket.js and the lobby and game parts.
'use strict';
const crypto = require('crypto');

const players = new Map(); // id -> player
const tokens = new Map(); // auth token -> { id, secret (the password or Facebook token it was issued for), time }
const online = new Map(); // id -> socket of the logged-in player
const settings = { configVersion: 1, minClientVersion: '2.0.0', protocolVersion: 2, serverMessage: '' };
let lastId = 100000; // ids above 255, since the client turns small numeric JSON keys into bytes

// A new player starts with 100 gold to stake, four contests of the largest value (25)
function newPlayer(fields) {
  const p = { id: ++lastId, name: 'Anonymous', email: '', password: null, avatarId: 0, customAvatar: false, caid: null,
    simSerial: '', oauthUserId: null, oauthToken: null, address: null, points: 0, multiPoints: 0, gold: 100, manGames: 0,
    stats: {}, statGuids: new Set(), unfinished: new Set(), ach: {}, achGuids: new Set(),
    friends: new Set(), friendRequests: new Set(), multiGames: [], failures: 0, failedAt: 0, ...fields };
  players.set(p.id, p);
  return p;
}

const player = (id) => players.get(Number(id)); // by id, as a number or its text
const byName = (name) => [...players.values()].find((p) => p.name.toLowerCase() === String(name).toLowerCase());
const validName = (name) => /^[0-9a-zA-Z]{3,9}$/.test(name ?? '') && name.toLowerCase() !== 'anonymous';
const validEmail = (email) => /^[^@\s|]+@[^@\s|]+\.[^@\s|]+$/.test(email ?? '');
const level = (points) => 1 + Math.floor(points / 1000); // XP level shown beside XP points
const sha1 = (s) => crypto.createHash('sha1').update(s, 'utf8').digest('hex');

// One uploaded game result (a row of the app's stats table) added to the player's totals per opponent type.
function addStat(p, row) {
  const n = (k) => parseInt(row[k], 10) || 0;
  const s = p.stats[n('opponentType')] ||= { wins: 0, losses: 0, totalPlayed: 0, highHand: 0, highPeg: 0, skunk: 0, xskunk: 0,
    twentyeight: 0, twentynine: 0, skunked: 0, xskunked: 0, winLossStreak: 0, highWinLossStreak: 0, dt: '', time: 0 };
  s[n('won') ? 'wins' : 'losses']++;
  s.totalPlayed++;
  for (const k of ['skunk', 'xskunk', 'twentyeight', 'twentynine', 'skunked', 'xskunked']) s[k] += n(k);
  for (const k of ['highHand', 'highPeg']) s[k] = Math.max(s[k], n(k));
  // the streak as the app keeps it locally: wins in a row count up, losses in a row down
  s.winLossStreak = n('won') ? Math.max(s.winLossStreak, 0) + 1 : Math.min(s.winLossStreak, 0) - 1;
  s.highWinLossStreak = Math.max(s.highWinLossStreak, s.winLossStreak);
  s.dt = String(row.dt || '').slice(0, 10);
  s.time = Date.now();
}

// SERVER_MESSAGE (command 41) for a player: games played today, lowest client version, message, first
// multiplayer game, server protocol version, gold (multiGames holds the start times of the player's games)
const serverMessage = (p) => ({ 10: 41, 11: p.multiGames.filter((t) => new Date(t).toDateString() === new Date().toDateString()).length,
  12: settings.minClientVersion, 13: settings.serverMessage, 14: p.multiGames[0] || 0, 15: settings.protocolVersion, 16: p.gold });

function issueToken(p, secret) {
  const token = crypto.randomBytes(16).toString('hex');
  tokens.set(token, { id: p.id, secret, time: Date.now() });
  return token;
}

// The token that turns into this hash (sha1 hex of sha1 hex of the secret, then the token) is used up.
function useToken(id, hash) {
  for (const [token, t] of tokens) {
    if (Date.now() - t.time > 600000) tokens.delete(token);
    else if (t.id === id && sha1(sha1(t.secret) + token) === hash) return tokens.delete(token);
  }
  return false;
}

function removePlayer(p) {
  players.delete(p.id);
  for (const [token, t] of tokens) if (t.id === p.id) tokens.delete(token);
  for (const o of players.values()) o.friends.delete(p.id), o.friendRequests.delete(p.id);
}

module.exports = { players, tokens, online, settings, newPlayer, player, byName, validName, validEmail, level, sha1, addStat,
  serverMessage, issueToken, useToken, removePlayer };
