// Stand-in HTTP endpoints of the game's web servers (routed by path and m=, whatever the host), for tests and
// tries on this machine: auth tokens, accounts, stats, achievements, points, config, promos, avatars and the
// random-number sources. Answers are computed from the request and the state in store.js.
'use strict';
const crypto = require('crypto');
const zlib = require('zlib');
const store = require('./store');
const { players, settings, player, level, sha1 } = store;

const decode = (s) => { try { return decodeURIComponent(s.replace(/\+/g, ' ')); } catch (e) { return s; } };
// k=v&k=v into decoded values and into values as sent (for the fields the client does not URL-encode)
function form(text, dec, raw) {
  for (const kv of text.split('&')) {
    if (!kv) continue;
    const i = kv.indexOf('=') < 0 ? kv.length : kv.indexOf('=');
    raw[decode(kv.slice(0, i))] = kv.slice(i + 1);
    dec[decode(kv.slice(0, i))] = decode(kv.slice(i + 1));
  }
}
// AES-128-CBC of the text with the key's first 16 characters and the app's fixed IV, as hex (CryptoUtil.encrypt)
function aes(key, text, decrypt) {
  const args = ['aes-128-cbc', Buffer.from(key.slice(0, 16)), Buffer.from('fedcba9876543210')];
  const c = decrypt ? crypto.createDecipheriv(...args) : crypto.createCipheriv(...args);
  return Buffer.concat([c.update(text, decrypt ? 'hex' : 'utf8'), c.final()]).toString(decrypt ? 'utf8' : 'hex');
}
// the device signature sent with account changes: the serial encrypted with "Crib" + serial
const signed = (serial, sig) => { try { return aes('Crib' + serial, serial) === String(sig).toLowerCase(); } catch (e) { return false; } };
const oauth = (p, f) => { if (f.oauth_userid) Object.assign(p, { oauthUserId: f.oauth_userid, oauthToken: f.oauth_token }); };

// a token for the socket login, for the right password (or the Facebook token stored for the player)
function authToken({ q, f, raw }) {
  const p = player(f.i);
  const secret = q.v === '2.6.15' ? raw.p || '' : f.p; // the older client sends p as typed
  if (!p) return 'FAILED|2';
  if (p.failures >= 5 && Date.now() - p.failedAt < 300000) return 'FAILED|8';
  if (f.fb === '1') return p.oauthToken && secret === p.oauthToken ? 'Processed|0|' + store.issueToken(p, secret) : 'FAILED|10';
  if (p.password == null) return 'FAILED|2';
  if (secret !== p.password) return (p.failures++, p.failedAt = Date.now(), 'Processed|7');
  p.failures = 0;
  return 'Processed|0|' + store.issueToken(p, secret);
}

const routes = {
  newPlayer({ f }) {
    const all = [...players.values()];
    const p = (f.oauth_userid && all.find((o) => o.oauthUserId === f.oauth_userid))
      || (f.simSerial && all.find((o) => o.simSerial === f.simSerial))
      || store.newPlayer({ simSerial: f.simSerial || '', avatarId: parseInt(f.avatarId, 10) || 0 });
    oauth(p, f);
    return ['Processed', p.id, p.name, p.avatarId, p.email, p.password != null && p.email ? 2 : 0].join('|');
  },
  registerPlayer({ f }) {
    if (!store.validName(f.name)) return 'FAILED|2';
    if (!store.validEmail(f.email)) return 'FAILED|3';
    const other = store.byName(f.name);
    const p = player(f.playerId) || store.newPlayer({});
    if (other && other !== p) {
      if (other.password !== f.password) return 'FAILED|2';
      oauth(other, f); // an existing account registered on this device: its id replaces the device's
      return 'Processed|0|' + other.id;
    }
    // "New" where the device's player has an account under another name: another player for the device
    const owner = p.password != null && !other ? null : p;
    if ([...players.values()].some((o) => o !== owner && o.email.toLowerCase() === f.email.toLowerCase())) return 'FAILED|3';
    const registered = owner || store.newPlayer({ simSerial: p.simSerial, avatarId: p.avatarId });
    Object.assign(registered, { name: f.name, password: f.password, email: f.email });
    oauth(registered, f);
    return 'Processed|0|' + registered.id;
  },
  transRegister({ f }) {
    const p = store.byName(f.name);
    if (!p || p.password == null) return 'FAILED|2';
    if (p.password !== f.password) return 'FAILED|7';
    p.simSerial = f.simSerial || p.simSerial;
    oauth(p, f);
    return ['Processed', p.id, p.name, p.avatarId, p.email].join('|');
  },
  resetPass({ f }) {
    const p = (f.name && store.byName(f.name)) || player(f.playerId); // a typed name is the account's
    if (!p || !p.email || (f.name && p.name.toLowerCase() !== f.name.toLowerCase())) return 'FAILED';
    p.password = crypto.randomBytes(4).toString('hex');
    p.failures = 0;
    console.log(`mail to ${p.email}: the new password of ${p.name} (${p.id}) is ${p.password}`);
    return 'Processed';
  },
  changePass({ f }) {
    const p = player(f.playerId);
    const oldPass = f.oldPass || '', newPass = f.newPass || '';
    if (!p || p.password == null || p.password !== oldPass) return 'FAILED|7';
    if (newPass.length < 3) return 'FAILED|3';
    p.password = newPass;
    return 'Processed';
  },
  updPlayer({ q, f }) {
    const p = player(q.playerId || f.playerId);
    if (!p) return 'FAILED|1';
    if (f.email !== undefined) {
      if (!store.validEmail(f.email) || (p.password != null && p.password !== f.pass)) return 'FAILED|3';
      Object.assign(p, { email: f.email, password: p.password ?? f.pass });
    }
    if (f.fn !== undefined) {
      const address = { fn: f.fn, ln: f.ln, a1: f.a1, ci: f.ci, zp: f.zp, st: f.st, cc: f.cc };
      if (Object.values(address).some((v) => !v)) return 'FAILED|7';
      p.address = address;
    }
    if (f.caid !== undefined && !/^([0-9a-fA-F]{2})+$/.test(f.caid)) return 'FAILED|5';
    Object.assign(p, { avatarId: parseInt(q.avatarId, 10) || 0, customAvatar: f.customAvatar === '1' });
    p.caid = p.customAvatar ? f.caid || p.caid : null;
    return 'Processed|0';
  },
  accDel: (r) => account(r, store.removePlayer),
  accStatReset: (r) => account(r, (p) => Object.assign(p, { stats: {}, statGuids: new Set(), unfinished: new Set() })),
  valName({ f }) {
    const p = player(f.playerId), other = store.byName(f.name);
    if (!store.validName(f.name) || (other && other !== p)) return 'Invalid';
    if (p) p.name = f.name;
    return 'Valid';
  },
  freq({ raw }) {
    let from, to;
    try { [from, to] = aes('<ENCRYPTION_KEY>', raw.msg || '', true).split('|').map(player); } catch (e) { return 'FAILED|1'; }
    if (!from || !to || from === to || to.friends.has(from.id)) return 'FAILED|2';
    to.friendRequests.add(from.id);
    return 'Processed|' + to.friendRequests.size;
  },
  gPoints({ f }) {
    const p = player(f.playerId);
    if (!p) return 'FAILED|1';
    p.points = Math.max(p.points, parseFloat(f.points) || 0);
    p.multiPoints = Math.max(p.multiPoints, parseFloat(f.multiPoints) || 0);
    const rank = (k) => 1 + [...players.values()].filter((o) => o[k] > p[k]).length;
    return ['Processed', p.points, p.multiPoints, level(p.points), level(p.multiPoints), rank('points'), rank('multiPoints')].join('|');
  },
  stats({ f }) {
    const p = player(f.playerId);
    if (!p) return 'FAILED|1';
    if (!p.statGuids.has(f.GUID)) p.statGuids.add(f.GUID), store.addStat(p, f);
    return 'Processed';
  },
  uStats({ f }) {
    const p = player(f.playerId);
    if (!p) return 'FAILED|1';
    p.unfinished.add(f.GUID);
    return 'Processed';
  },
  playerStats({ q }) {
    const p = player(q.playerId);
    if (!p) return '';
    const keys = ['wins', 'losses', 'totalPlayed', 'highHand', 'highPeg', 'skunk', 'xskunk', 'twentyeight', 'twentynine',
      'skunked', 'xskunked', 'winLossStreak', 'highWinLossStreak'];
    return Object.keys({ 0: 0, 1: 0, 2: 0, ...p.stats }).map((t) => {
      const s = p.stats[t] || {};
      return [`opponentType:${t}`, ...keys.map((k) => `${k}:${s[k] || 0}`), ...(s.dt ? [`dt:${s.dt}`] : [])].join('|');
    }).join('\n');
  },
  topStats({ q }) {
    const multi = q.multi === '1', comp = q.comp === '1', since = q.all === '1' ? 0 : Date.now() - 30 * 86400000;
    const rows = [];
    for (const p of players.values()) {
      const s = Object.entries(p.stats).filter(([t, v]) => (comp ? t > 3 : multi ? t == 3 : t < 3) && v.time >= since).map((e) => e[1]);
      const sum = (k) => s.reduce((a, v) => a + v[k], 0);
      const xp = Math.round(multi || comp ? p.multiPoints : p.points);
      if (s.length) rows.push({ p, xp, totals: ['skunk', 'xskunk', 'totalPlayed', 'wins', 'losses'].map(sum) });
    }
    rows.sort((a, b) => b.xp - a.xp || a.p.id - b.p.id);
    const rank = rows.findIndex((r) => r.p.id === parseInt(q.playerId, 10)) + 1 || 99999999;
    const percentile = rank > rows.length ? 0 : Math.round((100 * (rows.length - rank)) / rows.length);
    return rows.slice(0, 50).map(({ p, xp, totals }) => [p.id, p.avatarId, +p.customAvatar, p.name, level(xp), xp, ...totals,
      0, 0, p.unfinished.size, 0, 0, 0, 0, 0, rank, (p.customAvatar && p.caid) || 0, percentile].join('|')).join('\n');
  },
  achList({ q }) {
    const p = player(q.playerId);
    if (!p) return '';
    const local = String(q.e).split(',');
    const sync = q.e === '-1' ? '' : Object.keys(p.ach).filter((id) => !local.includes(id)).map((id) => `${id}~${p.ach[id].count}`).join(',');
    return Object.entries(p.ach).map(([id, a]) => [p.id, id, a.count, a.first, a.last, sync || 0].join('|')).join('\n');
  },
  ach({ f }) {
    const p = player(f.playerId);
    if (!p) return 'FAILED|1';
    if (!p.achGuids.has(f.GUID)) {
      p.achGuids.add(f.GUID);
      const a = (p.ach[parseInt(f.achievementId, 10)] ||= { count: 0, first: f.dt });
      Object.assign(a, { count: a.count + 1, last: f.dt });
    }
    return 'Processed';
  },
  s_replay: ({ f }) => (player(f.playerId) ? 'Processed' : 'FAILED|1'), // the client only logs the answer
};

// account deletion and stats reset: the device signature and the password must match
function account({ f }, change) {
  const p = player(f.playerId);
  if (!p) return 'FAILED|1';
  if (!signed(f.devId || '', f.sig)) return 'FAILED|4';
  if ((p.password ?? '') !== (f.password || '')) return 'FAILED|7';
  change(p);
  return 'Processed|0';
}

// a plain PNG of one colour: from a stored custom avatar, else from the avatar id
function avatar({ q }) {
  const p = player(q.i);
  if (!p) return { status: 404, body: '' };
  const rgb = p.customAvatar && p.caid ? Buffer.from(sha1(p.caid), 'hex') : Buffer.from([60 + ((p.avatarId * 67) % 160), 90, 200 - ((p.avatarId * 41) % 140)]);
  const size = q.f === '2' ? 96 : 48;
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(size * 3).map((_, i) => rgb[i % 3])]);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4), crc = Buffer.alloc(4), body = Buffer.concat([Buffer.from(type), data]);
    len.writeUInt32BE(data.length);
    crc.writeUInt32BE(crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const head = Buffer.alloc(13);
  head.writeUInt32BE(size, 0);
  head.writeUInt32BE(size, 4);
  head.set([8, 2, 0, 0, 0], 8);
  const png = Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', head),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
  return { type: 'image/png', body: png, headers: { 'Cache-Control': q.c === '1' ? 'no-cache' : 'max-age=600' } };
}
function crc32(buf) {
  let c = ~0;
  for (const b of buf) { c ^= b; for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1)); }
  return ~c >>> 0;
}

const paths = {
  'authtoken_2.php': authToken,
  // the oldest token request (AuthTokenUtil): the token alone on the first line, or a refusal without one
  'authtoken.php'({ f }) {
    const p = player(f.i);
    return p && p.password != null && f.p === p.password ? store.issueToken(p, f.p) : { status: 403, body: '' };
  },
  'config/getConfig.php'({ f }) {
    const p = player(f.playerId);
    return JSON.stringify({ player: { CONFIG_VERSION: settings.configVersion, USE_AMAZON_ADS: false, USE_KIIP: false,
      SHOW_FRIEND_INVITE: !!p, AD_INTSTL_MS: 0 } });
  },
  'promo/getPromo.php': ({ f }) => (f.viewedPromo ? 'Processed' : 'false'), // no promotions are on offer
  'avatar.php': avatar,
  // n random bytes as hex on one line
  'random/get.php': ({ q }) => crypto.randomBytes(Math.min(Math.max(parseInt(q.s, 10) || 0, 0), 4096)).toString('hex'),
  // random.org's plain integer list: num integers from min to max in the given base, col to a line
  integers({ q }) {
    const num = parseInt(q.num, 10), min = parseInt(q.min, 10), max = parseInt(q.max, 10), base = parseInt(q.base, 10) || 10;
    if (!(num >= 1 && num <= 10000 && min <= max && [2, 8, 10, 16].includes(base))) return { status: 503, body: 'Error: invalid request\n' };
    const width = max.toString(base).length;
    const values = Array.from({ length: num }, () => crypto.randomInt(min, max + 1).toString(base).padStart(width, '0'));
    const col = parseInt(q.col, 10) || 1;
    return Array.from({ length: Math.ceil(num / col) }, (_, i) => values.slice(i * col, i * col + col).join('\t')).join('\n');
  },
};

exports.register = () => {};

exports.handle = (req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'https://' + (req.headers.host || 'localhost'));
    const r = { q: {}, f: {}, raw: {} };
    form(url.search.slice(1), r.q, {});
    form(Buffer.concat(chunks).toString(), r.f, r.raw);
    r.f = { ...r.q, ...r.f };
    const path = url.pathname.replace(/^\/+|\/+$/g, '');
    const handler = /^controller_2[35]\.php$/.test(path) ? routes[r.q.m] : paths[path];
    let out = { status: 404, body: '' };
    try { if (handler) out = handler(r); } catch (e) { console.error(e); out = { status: 500, body: '' }; }
    if (typeof out === 'string') out = { body: out + '\n' };
    const headers = { 'Content-Type': out.type || 'text/plain; charset=utf-8', ...out.headers };
    let body = Buffer.from(out.body);
    if (!out.type && /gzip/.test(req.headers['accept-encoding'] || '')) {
      body = zlib.gzipSync(body);
      headers['Content-Encoding'] = 'gzip';
    }
    res.writeHead(out.status || 200, headers);
    res.end(body);
  });
};
