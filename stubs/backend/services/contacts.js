// Stands in for the contacts data service that RequestSample calls after a sample claim
// (GET /contact-database/data-service.rb?function=ADD&key=REAGENT_REWARDS_SAMPLING&data=<fields joined by |>):
// checks the request, appends its fields (and whether it came over https) as one JSON line to ../.run/contacts.jsonl and answers
// "Successfully added data", or an error line with status 400.
const fs = require('fs'), path = require('path');
const log = path.join(__dirname, '..', '.run', 'contacts.jsonl');
const FIELDS = ['salutation', 'firstName', 'lastName', 'institution', 'email', 'phone', 'street', 'building', 'room',
	'city', 'state', 'country', 'zip', 'partNumber', 'terms', 'date'];

module.exports = function (app) {
	app.get('/contact-database/data-service.rb', (req, res) => {
		const fail = msg => res.status(400).type('text/plain').send('Error: ' + msg + '\n');
		const { function: fn, key, data } = req.query;
		if (fn !== 'ADD') return fail('unknown function');
		if (key !== 'REAGENT_REWARDS_SAMPLING') return fail('unknown key');
		const parts = typeof data === 'string' ? data.split('|') : [];
		// A test build adds a 17th field, "TEST RECORD".
		if (parts.length !== FIELDS.length && !(parts.length === FIELDS.length + 1 && parts[FIELDS.length] === 'TEST RECORD'))
			return fail('expected ' + FIELDS.length + ' fields separated by |');
		const row = Object.fromEntries(FIELDS.map((f, i) => [f, parts[i]]));
		if (!/^[^@\s]+@[^@\s]+$/.test(row.email) || !row.firstName || !row.lastName || !row.partNumber
			|| !/^[01]$/.test(row.terms) || !/^\d+$/.test(row.date))
			return fail('malformed fields');
		row.testRecord = parts.length > FIELDS.length;
		row.secure = req.secure;
		fs.appendFileSync(log, JSON.stringify(row) + '\n');
		res.type('text/plain').send('Successfully added data\n');
	});
};
