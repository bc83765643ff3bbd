// Stand-in Photon server (UDP and TCP) for the photon client library's example and tests.
'use strict';
exports.register = (ctx) => {};
