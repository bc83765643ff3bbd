// Stand-in for the game server that the photon client library (de.telbelix.client.photon) talks to,
// for its example and tests on this machine only (not the real server). Its wire format is worked out
// from the client's own code. UDP on 127.0.0.1:5055: the ENet-style connect/verify with the client's
// challenge, ACKs for reliable commands (in order per channel, fragments joined and made), pings,
// disconnect. TCP on 127.0.0.1:4530: the 7-byte framing, init, pings. Both carry the same messages:
// join (-1) gives the room and the actor number, leave (-2), raise event (-3) reaches the room's
// other actors (or the targets or receiver group asked for) as an event, any other operation
// echoes its parameters. No encryption: a key exchange is refused. State lives in memory.
// Usage: node photon.js (or registered by server.js).
'use strict';
const dgram = require('dgram');
const net = require('net');

const UDP_PORT = 5055, TCP_PORT = 4530;
const t0 = Date.now(), now = () => (Date.now() - t0) | 0;
const rooms = new Map(); // name -> { last: the last actor number given, actors: Map(actorNr -> session) }
let peerIds = 0;

// --- typed values (Protocol.java): read one, giving [value, next offset]; maps as [key, value] pairs
function val(b, o, t = b[o++]) {
  const list = (n, f) => { const a = []; for (let i = 0; i < n; i++) { const [v, p] = f(o); a.push(v); o = p; } return [a, o]; };
  switch (String.fromCharCode(t)) {
    case '*': case '\0': return [null, o];
    case 'b': return [b.readInt8(o), o + 1];
    case 'o': return [b[o] !== 0, o + 1];
    case 'k': return [b.readInt16BE(o), o + 2];
    case 'i': return [b.readInt32BE(o), o + 4];
    case 'f': return [b.readFloatBE(o), o + 4];
    case 'l': return [b.readBigInt64BE(o), o + 8];
    case 'd': return [b.readDoubleBE(o), o + 8];
    case 's': { const e = o + 2 + b.readUInt16BE(o); return [b.toString('utf8', o + 2, e), e]; }
    case 'x': { const e = o + 4 + b.readInt32BE(o); return [b.subarray(o + 4, e), e]; }
    case 'c': { const e = o + 3 + b.readInt16BE(o + 1); return [b.subarray(o + 3, e), e]; }
    case 'h': { const n = b.readInt16BE(o); o += 2; return list(n, (p) => pair(b, p, undefined, undefined)); }
    case 'D': { const k = b[o], v = b[o + 1], n = b.readInt16BE(o + 2); o += 4;
      const any = (c) => (c === 0 || c === 42 ? undefined : c);
      return list(n, (p) => pair(b, p, any(k), any(v))); }
    case 'z': { const n = b.readInt16BE(o); o += 2; return list(n, (p) => val(b, p)); }
    case 'v': case 'y': { const n = b.readInt16BE(o), e = b[o + 2]; o += 3;
      if (e !== 99) return list(n, (p) => val(b, p, e));
      o++; return list(n, (p) => [b.subarray(p + 2, p + 2 + b.readInt16BE(p)), p + 2 + b.readInt16BE(p)]); }
    case 'e': case 'q': { const [m, p] = params(b, o + 1); return [{ code: b.readInt8(o), params: m }, p]; }
    case 'p': { const [d, p] = val(b, o + 3), [m, q] = params(b, p); return [{ code: b.readInt8(o), rc: b.readInt16BE(o + 1), d, params: m }, q]; }
    default: throw new Error('unknown type ' + t);
  }
}
function pair(b, o, k, v) { const [key, p] = val(b, o, k), [value, q] = val(b, p, v); return [[key, value], q]; }
// operation parameters: Map key -> { v: value, raw: the typed bytes, to send on as they came }
function params(b, o) {
  const m = new Map(), n = b.readInt16BE(o);
  o += 2;
  for (let i = 0; i < n; i++) { const k = b.readInt8(o), [v, e] = val(b, o + 1); m.set(k, { v, raw: b.subarray(o + 1, e) }); o = e; }
  return [m, o];
}
const int = (n, len = 4) => { const b = Buffer.alloc(len); b.writeIntBE(n, 0, len); return b; };
const typedInt = (n) => Buffer.concat([Buffer.from('i'), int(n)]);
const typedStr = (s) => { const b = Buffer.from(s, 'utf8'); return Buffer.concat([Buffer.from('s'), int(b.length, 2), b]); };
const paramBytes = (list) => Buffer.concat([int(list.length, 2), ...list.map(([k, raw]) => Buffer.concat([int(k, 1), raw]))]);
const message = (type, ...body) => Buffer.concat([Buffer.from([0xf3, type]), ...body]);

// --- messages, the same for both transports; s.send(message, channel, reliable)
function onMessage(s, m, ch, reliable) {
  if (m[0] !== 0xf3 && m[0] !== 0xfd) throw new Error('not a message');
  const type = m[1] & 0x7f;
  if (type === 0) return s.send(message(1), ch, true); // init
  if (m[1] & 0x80) return console.log('photon: encrypted message ignored');
  const op = m.readInt8(2);
  const reply = (rc, debug, list = []) => s.send(message(type === 6 ? 7 : 3, int(op, 1), int(rc, 2),
    debug ? typedStr(debug) : Buffer.from('*'), paramBytes(list)), ch, true);
  if (type === 6) return reply(-1, 'the stand-in has no encryption');
  if (type !== 2) return;
  const [p] = params(m, 3), get = (k) => p.get(k) && p.get(k).v;
  if (op === -1) {
    const name = get(-1);
    if (s.room) return reply(-1, 'already in a room');
    if (typeof name !== 'string') return reply(-1, 'no room name');
    if (!rooms.has(name)) rooms.set(name, { last: 0, actors: new Map() });
    const room = rooms.get(name);
    s.room = name;
    s.actor = ++room.last;
    room.actors.set(s.actor, s);
    console.log(`photon: ${s.id} joined ${name} as actor ${s.actor}`);
    return reply(0, null, [[-1, p.get(-1).raw], [-2, typedInt(s.actor)]]);
  }
  if (op === -2) return s.room ? (leave(s), reply(0)) : reply(-1, 'not in a room');
  if (op === -3) {
    if (!s.room) return reply(-1, 'not in a room');
    const actors = rooms.get(s.room).actors, targets = get(-4), group = get(-10) || 0;
    const to = targets ? targets.map((a) => actors.get(a)).filter(Boolean)
      : group === 1 ? [...actors.values()]
        : group === 2 ? [actors.get(Math.min(...actors.keys()))]
          : [...actors.values()].filter((o) => o !== s);
    const data = p.has(-11) ? [[-11, p.get(-11).raw]] : [];
    const event = message(4, int(get(-12) || 0, 1), paramBytes([...data, [-2, typedInt(s.actor)]]));
    to.forEach((o) => o.send(event, ch, reliable));
    return reply(0);
  }
  reply(0, null, [...p].map(([k, { raw }]) => [k, raw]));
}
function leave(s) {
  const room = rooms.get(s.room);
  if (!room) return;
  room.actors.delete(s.actor);
  if (room.actors.size === 0) rooms.delete(s.room);
  s.room = null;
}
function closed(s) {
  leave(s);
  console.log(`photon: ${s.id} disconnected`);
}
function guarded(s, f) {
  try { f(); } catch (e) { console.log(`photon: ${s.id}: ${e.message}`); s.drop(); }
}

// --- UDP: 12-byte packet header, 12-byte command header (EnetPeer, NCommand)
function udp() {
  const sock = dgram.createSocket('udp4'), sessions = new Map();
  const packet = (s, cmds) => {
    const h = Buffer.concat([int(s.peerId, 2), Buffer.from([0, cmds.length]), int(now()), int(s.challenge)]);
    sock.send(Buffer.concat([h, ...cmds]), s.port, s.address);
  };
  const command = (type, ch, flags, seq, body = Buffer.alloc(0)) =>
    Buffer.concat([Buffer.from([type, ch, flags, 0]), int(12 + body.length), int(seq), body]);
  const send = (s, m, ch, reliable) => {
    ch &= 0xff;
    if (!reliable) return packet(s, [command(7, ch, 0, s.out[ch] || 0, Buffer.concat([int(s.unrel[ch] = (s.unrel[ch] || 0) + 1), m]))]);
    const max = s.mtu - 44;
    if (m.length <= max) return packet(s, [command(6, ch, 1, s.out[ch] = (s.out[ch] || 0) + 1, m)]);
    const start = (s.out[ch] || 0) + 1, count = Math.ceil(m.length / max);
    for (let n = 0; n < count; n++) {
      const head = Buffer.concat([start, count, n, m.length, n * max].map((v) => int(v)));
      packet(s, [command(8, ch, 1, s.out[ch] = start + n, Buffer.concat([head, m.subarray(n * max, (n + 1) * max)]))]);
    }
  };
  const take = (s, c) => { // a reliable data command, in sequence on its channel
    if (c.type === 6) return onMessage(s, c.body.subarray(12), c.ch, true);
    const count = c.body.readInt32BE(16), n = c.body.readInt32BE(20); // fragment: start, count, n, total, offset
    if (n === 0) s.frag = Buffer.alloc(c.body.readInt32BE(24));
    c.body.copy(s.frag, c.body.readInt32BE(28), 32);
    if (n === count - 1) onMessage(s, s.frag, c.ch, true);
  };
  sock.on('message', (b, from) => guarded({ id: 'udp', drop() {} }, () => {
    const key = from.address + ':' + from.port, challenge = b.readInt32BE(8);
    const cmds = [];
    for (let o = 12, i = 0; i < b[3] && o + 12 <= b.length; i++) {
      const size = b.readInt32BE(o + 4);
      cmds.push({ type: b[o], ch: b[o + 1], flags: b[o + 2], seq: b.readInt32BE(o + 8), body: b.subarray(o, o + size) });
      o += size;
    }
    let s = sessions.get(key);
    const connect = cmds.find((c) => c.type === 2);
    if (connect && !(s && s.challenge === challenge)) {
      if (s) s.drop();
      s = { id: 'udp ' + key, address: from.address, port: from.port, challenge, peerId: ++peerIds & 0x7fff,
        mtu: connect.body.readUInt16BE(14), out: {}, unrel: {}, done: {}, held: {} };
      s.send = (m, ch, reliable) => send(s, m, ch, reliable);
      s.drop = () => { sessions.delete(key); closed(s); };
      sessions.set(key, s);
    }
    if (!s || s.challenge !== challenge) return;
    s.seen = Date.now();
    const acks = cmds.filter((c) => c.flags & 1).map((c) => command(1, c.ch, 0, 0, Buffer.concat([int(c.seq), b.subarray(4, 8)])));
    if (acks.length) packet(s, acks);
    guarded(s, () => cmds.forEach((c) => {
      if (c.type === 2) return packet(s, [command(3, 0xff, 1, 1, Buffer.concat([int(s.peerId, 2), Buffer.alloc(30)]))]);
      if (c.type === 4) return s.drop();
      if (c.type === 7) return onMessage(s, c.body.subarray(16), c.ch, false);
      if ((c.type !== 6 && c.type !== 8) || c.seq <= (s.done[c.ch] || 0)) return;
      const held = s.held[c.ch] = s.held[c.ch] || new Map();
      held.set(c.seq, c);
      for (let n; (n = held.get((s.done[c.ch] || 0) + 1)); held.delete(n.seq)) take(s, n), s.done[c.ch] = n.seq;
    }));
  }));
  // a client that went away without a disconnect: it pings every second while connected
  setInterval(() => sessions.forEach((s) => Date.now() - s.seen > 10000 && s.drop()), 2000).unref();
  return new Promise((ok, fail) => sock.once('error', fail).bind(UDP_PORT, '127.0.0.1', ok));
}

// --- TCP: [F1 node] once, then FB length(4, with these 7 bytes) channel reliable message, or F0 time(4) pings
function tcp() {
  const server = net.createServer((sock) => {
    const s = { id: 'tcp ' + sock.remotePort, drop: () => sock.destroy() };
    s.send = (m, ch, reliable) => sock.write(Buffer.concat([Buffer.from([0xfb]), int(m.length + 7), Buffer.from([ch, reliable ? 1 : 0]), m]));
    let buf = Buffer.alloc(0);
    sock.on('data', (d) => guarded(s, () => {
      buf = Buffer.concat([buf, d]);
      for (;;) {
        if (buf.length >= 2 && buf[0] === 0xf1) { sock.write(Buffer.from([0xf1, 0])); buf = buf.subarray(2); continue; }
        if (buf.length >= 5 && buf[0] === 0xf0) { sock.write(Buffer.concat([Buffer.from([0xf0]), int(now()), buf.subarray(1, 5)])); buf = buf.subarray(5); continue; }
        if (buf.length && buf[0] !== 0xfb && buf[0] !== 0xf0 && buf[0] !== 0xf1) throw new Error('bad frame ' + buf[0]);
        if (buf.length < 7 || buf.length < buf.readInt32BE(1)) return;
        const len = buf.readInt32BE(1);
        if (len < 9) throw new Error('bad length ' + len);
        onMessage(s, buf.subarray(7, len), buf[5], buf[6] === 1);
        buf = buf.subarray(len);
      }
    }));
    sock.on('close', () => closed(s)).on('error', () => {});
  });
  return new Promise((ok, fail) => server.once('error', fail).listen(TCP_PORT, '127.0.0.1', ok));
}

exports.register = async () => {
  await Promise.all([udp(), tcp()]);
  console.log(`photon stand-in: udp 127.0.0.1:${UDP_PORT}, tcp 127.0.0.1:${TCP_PORT}`);
};
if (require.main === module) exports.register().catch((e) => { console.error(e); process.exit(1); });
