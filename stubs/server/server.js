// Stand-in for the game's servers, for tests and tries on this machine only (not the real service).
// One program on 127.0.0.1: HTTPS on port 443 for every *.example host the app calls (stubs/hosts maps
// them here), the socket.io game server on the same port, and the Photon stand-in on ports of its own.
// State lives in memory for the run (store.js). http.js answers the HTTPS requests; socket.js (with the lobby.js
// and game.js handlers) and photon.js register their parts.
// Usage: node server.js [path to PKCS12 key store, default ../../target/test-tls/standin.p12]
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const pfx = process.argv[2] || path.join(__dirname, '../../target/test-tls/standin.p12');
const ctx = {};
ctx.https = https.createServer({ pfx: fs.readFileSync(pfx), passphrase: 'changeit' }, require('./http').handle);
ctx.io = new Server(ctx.https);

(async () => {
  for (const part of ['http', 'socket', 'lobby', 'game', 'photon']) await require('./' + part).register(ctx);
  await new Promise((ok) => ctx.https.listen(443, '127.0.0.1', ok));
  console.log('stand-in ready');
})().catch((e) => { console.error(e); process.exit(1); });
