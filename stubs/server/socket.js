// Stand-in socket.io game server behind https://n1.game-server.example, for tests and tries on this machine:
// it accepts connections and the opCustom login (opcode 109) with a token from authtoken_2.php. Lobby and
// game parts add their handlers to the tables below; who is logged in is store.online (id -> socket).
'use strict';
const store = require('./store');

// opCustom handlers by opcode ("109" login, "110" command, "255" room), called as (socket, params, player);
// only the login runs before a player is logged in on the socket
const ops = {};
// commands sent with opcode 110, by key "10" (the ordinal in model/Commands.java)
const commands = {};
// called as (socket, room, reconnect, player) on opJoin, and as (socket, player) when a logged-in socket closes
const onJoin = [], onLeave = [];

// server -> client: an event is {opCode, params}; a response is {opCode, returnCode, params}
const event = (socket, opCode, params) => socket.emit('event', { opCode, params });
const respond = (socket, opCode, returnCode, params) => socket.emit('OpResponse', { opCode, returnCode, params });
// an event to a player by id, when logged in
const toPlayer = (id, opCode, params) => store.online.has(id) && event(store.online.get(id), opCode, params);
// a list as the JSON object the client reads lists from: keys 0, 1, 2...
const byIndex = (list) => Object.fromEntries(list.map((v, i) => [i, v]));

// login: "0" the player id, "1" sha1hex(sha1hex(password) + token) + "|buffer|<protocol version>|"
ops[109] = (socket, params) => {
  const p = store.players.get(parseInt(params['0'], 10));
  const [hash, buffer, version] = String(params['1']).split('|');
  if (!p || buffer !== 'buffer' || !(version >= store.settings.protocolVersion) || !store.useToken(p.id, hash)) {
    return respond(socket, 109, 1, 'Login Refused');
  }
  const old = store.online.get(p.id);
  if (old && old !== socket) {
    event(old, 110, { 10: 33 }); // DISCONNECT: the same player logged in again elsewhere
    old.disconnect(true);
  }
  socket.data.player = p;
  store.online.set(p.id, socket);
  respond(socket, 109, 0, store.serverMessage(p));
};
ops[110] = (socket, params, p) => commands[params['10']] && commands[params['10']](socket, params, p);
commands[33] = (socket) => socket.disconnect(true); // DISCONNECT, the client leaves

exports.register = (ctx) => {
  ctx.io.on('connection', (socket) => {
    socket.on('opCustom', (op, params) => {
      const p = socket.data.player;
      if (ops[op] && (p || op === '109')) ops[op](socket, params || {}, p);
    });
    socket.on('opJoin', (room, reconnect) => socket.data.player && onJoin.forEach((h) => h(socket, room, reconnect, socket.data.player)));
    socket.on('disconnect', () => {
      const p = socket.data.player;
      if (!p) return;
      if (store.online.get(p.id) === socket) store.online.delete(p.id);
      onLeave.forEach((h) => h(socket, p));
    });
  });
};
Object.assign(exports, { ops, commands, onJoin, onLeave, event, respond, toPlayer, byIndex });
