// Stands in for the maker's cloud code of the points screens: lockAccount, checkSupplyCenter,
// sendSharingNotification, addInviteBonus, getProductName.
const mail = require('./mail.js');
const master = { useMasterKey: true };
// Supply Center points a user may earn in one membership year (from the anniversary of userStartDate).
const SUPPLY_CENTER_LIMIT = 2000;

const userByEmail = email => new Parse.Query('UserMaster').equalTo('Email', email).first(master);

// EnterProduct2 and EnterPromoCode: locks the account that Splash_new and Login_new check, and mails the notice.
Parse.Cloud.define('lockAccount', async req => {
	const p = req.params, user = await userByEmail(p.email);
	if (!user) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no user ' + p.email);
	await user.save({ lockAccount: true }, master);
	await mail.record('lockAccount', p.email, { name: p.name, country: p.country, inst: p.inst, instrument: p.instrument, serial: p.serial });
	return 'locked';
});

// ProductList2: "true" while the user's Supply Center points of this membership year plus the claim stay within the limit.
Parse.Cloud.define('checkSupplyCenter', async req => {
	const p = req.params, now = new Date(), start = new Date(p.userStartDate);
	const from = isNaN(start) ? new Date(0) : new Date(start);
	if (!isNaN(start)) {
		from.setFullYear(now.getFullYear());
		if (from > now) from.setFullYear(now.getFullYear() - 1);
	}
	const rows = await new Parse.Query('ScannedProducts').equalTo('Email', p.useremail).equalTo('Flag', 1).equalTo('scFlag', true)
		.greaterThanOrEqualTo('createdAt', from).limit(10000).find(master);
	const earned = rows.reduce((sum, r) => sum + (Number(r.get('Points')) || 0), 0);
	return String(earned + Number(p.currentProdPoints || 0) <= SUPPLY_CENTER_LIMIT);
});

// ProductList2: tells the users who claimed the same order's products first that the products are shared.
Parse.Cloud.define('sendSharingNotification', async req => {
	const p = req.params, emails = p.email || [];
	for (let i = 0; i < emails.length; i++)
		await mail.record('sendSharingNotification', emails[i], { fname: (p.fnames || [])[i], products: p.products, username: p.username, useremail: p.useremail, salesorderno: p.salesorderno });
	return 'sent ' + emails.length;
});

// ProductInfo: adds the referral points to the inviter's UserMaster.
Parse.Cloud.define('addInviteBonus', async req => {
	const p = req.params, inviter = await userByEmail(p.user);
	if (!inviter) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no user ' + p.user);
	inviter.increment('PointsEarned', Number(p.points) || 0);
	await inviter.save(null, master);
	return 'added';
});

// ProcessAbbyyText: the invoice lines of scanned text, each a line that starts with a part number and ends with a quantity.
Parse.Cloud.define('getProductName', req => String(req.params.abbyystring || '').split(/\r?\n/)
	.map(line => line.trim().match(/^([A-Za-z0-9-]*\d[A-Za-z0-9-]*)\s+.*?(-?\d+)$/))
	.filter(Boolean).map(m => ({ skuNumberProductHierarchy: m[1], customerInvoiceQuantity: m[2] })));
