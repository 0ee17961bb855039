// The local Parse Server for the app's tests and runs: serves http://localhost:PORT/parse
// on loopback only (127.0.0.1 and ::1), backed by PostgreSQL (DATABASE_URI), files on disk.
// Started by start.sh, which also starts a throwaway PostgreSQL.
const fs = require('fs');

// The files adapter writes to ./files (relative to the working directory): FILES_DIR picks where.
const filesDir = process.env.FILES_DIR || __dirname;
fs.mkdirSync(filesDir, { recursive: true });
process.chdir(filesDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const port = Number(process.env.PORT || 1337);

const server = new ParseServer({
  appId: 'YOUR_PARSE_APPLICATION_ID', // as COCBApplication gives them
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'cocbmap-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: `http://localhost:${port}/parse`,
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:55432/cocbmap',
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  // Lets the public query a user by email.
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  fileUpload: { enableForPublic: false, enableForAuthenticatedUser: true },
  logsFolder: null, // logs go to stdout only
});

(async () => {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  for (const host of ['127.0.0.1', '::1']) {
    app.listen(port, host, (e) => {
      if (!e) return console.log(`Parse Server listening on ${host} port ${port}, path /parse`);
      console.error(`listen ${host}:${port}: ${e.message}`);
      if (host === '127.0.0.1') process.exit(1); // ::1 is optional (some machines have no IPv6 loopback)
    });
  }
})().catch((e) => { console.error(e); process.exit(1); });
