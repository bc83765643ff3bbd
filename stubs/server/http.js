// Stand-in HTTP endpoints of the game's web servers (routed by path and m=, whatever the host).
'use strict';
exports.register = (ctx) => {};
exports.handle = (ctx, req, res) => { res.writeHead(404); res.end(); };
