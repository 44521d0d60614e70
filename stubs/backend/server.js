// Stands in for the app maker's Parse server and the outside services the app calls:
// Parse on 127.0.0.1:1337/parse (PostgreSQL from ./start), and one express app on 127.0.0.1:80 and :443
// that loads every services/*.js (each exports function (app) adding its routes).
// package.json pins router 2.2.0: parse-server 9.10.0 uses router/lib/layer as in 2.2 (2.3 breaks cloud code's Parse SDK calls).
const fs = require('fs'), http = require('http'), https = require('https'), path = require('path');
const run = path.join(__dirname, '.run');
process.chdir(run); // parse-server's logs/ (made when it loads) and the uploaded files/ stay in .run
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
process.on('SIGTERM', () => process.exit(0));

ParseServer.startApp({
	appId: 'lifeRewards', clientKey: 'lifeRewardsClient', masterKey: 'lifeRewardsMaster',
	databaseURI: 'postgres://postgres@127.0.0.1:5433/liferewards',
	serverURL: 'http://127.0.0.1:1337/parse', mountPath: '/parse', port: 1337, host: '127.0.0.1',
	cloud: path.join(__dirname, 'cloud/main.js'), allowClientClassCreation: true,
	allowCustomObjectId: true, // seed rows that others point at by id (ProdSamples.FeedbackQuestionIDs) name their objectId
	// the app uploads photos (ParseFile) with no user session; kept on disk in .run/files
	fileUpload: { enableForPublic: true }, filesAdapter: new FSFilesAdapter(),
}).then(() => console.log('parse up'));

const app = express();
app.use(express.json(), express.urlencoded({ extended: true }), express.text({ type: ['text/*', '*/xml', '*/*+xml'] }));
app.use('/images', express.static(path.join(__dirname, 'images'))); // placeholders for the images that the seed names
const dir = path.join(__dirname, 'services');
fs.readdirSync(dir).filter(f => f.endsWith('.js')).forEach(f => require(path.join(dir, f))(app));
http.createServer(app).listen(80, '127.0.0.1');
https.createServer({ key: fs.readFileSync(path.join(run, 'key.pem')), cert: fs.readFileSync(path.join(run, 'cert.pem')) }, app).listen(443, '127.0.0.1');
