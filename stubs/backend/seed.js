// Loads seed/*.json ({ "Class": [rows] }) into the local Parse server with the master key (stands in for the maker's data).
const fs = require('fs'), path = require('path'), dir = path.join(__dirname, 'seed');
const headers = { 'X-Parse-Application-Id': 'lifeRewards', 'X-Parse-Master-Key': 'lifeRewardsMaster', 'Content-Type': 'application/json' };
(async () => {
	for (const f of fs.readdirSync(dir).filter(f => f.endsWith('.json')).sort())
		for (const [cls, rows] of Object.entries(JSON.parse(fs.readFileSync(path.join(dir, f), 'utf8'))))
			for (const row of rows) {
				const r = await fetch('http://127.0.0.1:1337/parse/classes/' + cls, { method: 'POST', headers, body: JSON.stringify(row) });
				if (!r.ok) throw new Error(`${f} ${cls}: ${await r.text()}`);
			}
})().catch(e => { console.error(e.message); process.exit(1); });
