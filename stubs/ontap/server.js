// Stand-in for the storage cluster (a device, which is not rebuilt): the parts of its REST API (http) and of
// its CLI over ssh that this project uses, both on one state held in memory.
// node server.js [REST_PORT] [SSH_PORT]; both listen on 127.0.0.1; ADMIN_USER and ADMIN_PASSWORD log in to both.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server, utils } = require('ssh2');

const REST_PORT = +(process.argv[2] || process.env.REST_PORT || 8888);
const SSH_PORT = +(process.argv[3] || process.env.SSH_PORT || 2222);
const USER = process.env.ADMIN_USER || 'admin';
const PASSWORD = process.env.ADMIN_PASSWORD || 'netapp123';

// each collection with the fields that name one of its records in a path below it
const keys = {
  '/api/storage/volumes': ['uuid'],
  '/api/storage/qos/policies': ['uuid'],
  '/api/svm/svms': ['uuid'],
  '/api/protocols/cifs/shares': ['svm.uuid', 'name'],
  '/api/protocols/cifs/local-users': ['svm.uuid', 'sid'],
};
const state = Object.fromEntries(Object.keys(keys).map((k) => [k, []]));
const nfsGraceSeconds = {}; // by SVM name

const field = (record, path) => path.split('.').reduce((o, k) => (o == null ? undefined : o[k]), record);

function merge(target, patch) {
  for (const [k, v] of Object.entries(patch)) {
    target[k] = v && typeof v === 'object' && !Array.isArray(v) ? merge(target[k] || {}, v) : v;
  }
  return target;
}

function add(collection, record) {
  if (keys[collection][0] === 'uuid') record.uuid = record.uuid || crypto.randomUUID();
  if (collection.endsWith('local-users')) record.sid = record.sid || `S-1-5-21-${crypto.randomInt(1e9)}`;
  if (collection.endsWith('shares')) record.acls = record.acls || [];
  state[collection].push(record);
  return record;
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (d) => (body += d));
  req.on('end', () => {
    const send = (code, json = {}) => {
      res.writeHead(code, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(json));
    };
    const notFound = () => send(404, { error: { message: 'entry doesn\'t exist' } });
    if (req.headers.authorization !== 'Basic ' + Buffer.from(`${USER}:${PASSWORD}`).toString('base64')) {
      return send(401, { error: { message: 'not authorized' } });
    }
    const url = new URL(req.url, 'http://localhost');
    const collection = Object.keys(keys).find((k) => url.pathname === k || url.pathname.startsWith(k + '/'));
    if (!collection) return notFound();
    const records = state[collection];
    const path = url.pathname.slice(collection.length).split('/').filter(Boolean).map(decodeURIComponent);
    const data = body ? JSON.parse(body) : {};
    if (path.length === 0) {
      if (req.method === 'POST') return send(201, add(collection, data));
      // every query field but "fields" filters the records
      const found = records.filter((r) => [...url.searchParams].every(([f, v]) => f === 'fields' || String(field(r, f)) === v));
      return send(200, { records: found, num_records: found.length });
    }
    const id = keys[collection];
    const index = records.findIndex((r) => id.every((f, n) => String(field(r, f)) === path[n]));
    const record = records[index];
    const rest = path.slice(id.length).join('/');
    if (!record) return notFound();
    if (rest === 'acls' && req.method === 'POST') {
      record.acls.push(data);
      return send(201, data);
    }
    if (rest) return notFound();
    if (req.method === 'PATCH') merge(record, data);
    if (req.method === 'DELETE') records.splice(index, 1);
    send(200, req.method === 'GET' ? record : {});
  });
}).listen(REST_PORT, '127.0.0.1');

// runs one CLI command and returns what it prints
function cli(line) {
  const words = line.trim().split(/\s+/);
  const option = (name) => (words.includes('-' + name) ? words[words.indexOf('-' + name) + 1] : undefined);
  const firstOption = words.findIndex((w) => w.startsWith('-'));
  const command = words.slice(0, firstOption < 0 ? words.length : firstOption).join(' ');
  const svm = option('vserver');
  const volume = state['/api/storage/volumes'].find((v) => v.name === option('volume') && field(v, 'svm.name') === svm);
  const noVolume = `Error: command failed: Volume "${option('volume')}" in Vserver "${svm}" does not exist.\n`;
  switch (command) {
    case '': case 'y': case 'n':
      return '';
    case 'set':
      return 'Warning: These advanced commands are potentially dangerous; use them only when directed to do so.\n'
        + 'Do you want to continue? {y|n}: ';
    case 'volume efficiency undo':
      return volume ? '' : noVolume;
    case 'volume modify':
      if (!volume) return noVolume;
      if (volume.sharing_by_split) {
        return 'Error: command failed: Cannot change the space guarantee of a volume that shares blocks by split. '
          + 'Use the "volume clone sharing-by-split undo start" command first.\n';
      }
      volume.guarantee = { type: option('space-guarantee') };
      return `Volume modify successful on volume ${volume.name} of Vserver ${svm}.\n`;
    case 'volume show':
      if (!volume) return 'There are no entries matching your query.\n';
      return `Vserver Name: ${svm}\nVolume Name: ${volume.name}\nSpace Guarantee Style: ${field(volume, 'guarantee.type') || 'none'}\n`;
    case 'volume clone sharing-by-split undo start':
      if (!volume) return noVolume;
      volume.sharing_by_split = false;
      return '';
    case 'volume clone sharing-by-split undo show':
      return 'No sharing-by-split undo operation is in progress.\n';
    case 'nfs modify':
      nfsGraceSeconds[svm] = +option('v4-grace-seconds');
      return '';
    case 'nfs show':
      return `Vserver: ${svm}\nNFSv4 Grace Timeout Value (in secs): ${nfsGraceSeconds[svm] || 45}\n`;
    default:
      return `Error: "${words[0]}" is not a recognized command\n`;
  }
}

new Server({ hostKeys: [utils.generateKeyPairSync('ed25519').private] }, (client) => {
  client.on('error', () => {});
  client.on('authentication', (ctx) => {
    if (ctx.method === 'password' && ctx.username === USER && ctx.password === PASSWORD) return ctx.accept();
    ctx.reject(['password']);
  });
  client.on('session', (accept) => {
    const session = accept();
    session.on('pty', (ok) => ok && ok());
    session.on('exec', (ok, reject, info) => {
      const stream = ok();
      stream.write(cli(info.command));
      stream.exit(0);
      stream.end();
    });
    // without a command: reads commands line by line until exit
    session.on('shell', (ok) => {
      const stream = ok();
      let pending = '';
      stream.on('data', (data) => {
        if (pending === null) return;
        for (pending += data; pending !== null && pending.includes('\n');) {
          const line = pending.slice(0, pending.indexOf('\n'));
          pending = pending.slice(line.length + 1);
          if (line.trim() === 'exit') {
            pending = null;
            stream.exit(0);
            stream.end();
          } else {
            // after each answer the CLI prints its prompt, which ends no line; a question is answered first
            const out = cli(line);
            stream.write(out.endsWith('{y|n}: ') ? out : out + 'cluster1::*> ');
          }
        }
      });
    });
  });
}).listen(SSH_PORT, '127.0.0.1');

console.log(`storage cluster stand-in: REST on http://127.0.0.1:${REST_PORT}, ssh on 127.0.0.1:${SSH_PORT}`);
