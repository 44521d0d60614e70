// Stands in for the maker's cloud code of the account screens: updateScannedProductNames (EditAccount).
const master = { useMasterKey: true };

// EditAccount: after a name change, writes the new "first last" name on the user's ScannedProducts rows
// (ProductList2 keeps it in Fname), and answers how many rows it renamed.
Parse.Cloud.define('updateScannedProductNames', async req => {
	const p = req.params;
	if (!p.email || !p.newname) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'newname and email are needed');
	const rows = await new Parse.Query('ScannedProducts').equalTo('Email', p.email).limit(10000).find(master);
	rows.forEach(row => row.set('Fname', p.newname));
	await Parse.Object.saveAll(rows, master);
	return rows.length;
});

// On the maker's server an equality on an array field matched the rows whose array holds the value; parse-server's
// PostgreSQL adapter fails on it (parse-server issue 7307). Rewritten here to that meaning ($all of the one value), also
// inside $or/$and, for the array fields that the app queries so: Messages.messageToArray (HomePage, Messages) and
// UserInstruments.Users (HomePage, InstrumentAdd2).
const arrayEquality = (where, field) => {
	if (typeof where[field] === 'string') where[field] = { $all: [where[field]] };
	['$or', '$and'].forEach(op => (where[op] || []).forEach(w => arrayEquality(w, field)));
};
[['Messages', 'messageToArray'], ['UserInstruments', 'Users']].forEach(([cls, field]) => Parse.Cloud.beforeFind(cls, ({ query }) => {
	const json = query.toJSON();
	arrayEquality(json.where, field);
	query.withJSON(json);
}));
