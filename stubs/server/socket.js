// Stand-in socket.io game server (login, lobby, rooms, relaying game commands).
'use strict';
exports.register = (ctx) => {};
