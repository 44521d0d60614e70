// Stands in for the sign-in part of the app maker's cloud code, written from its callers: resetPasswordMailer
// (ForgotPassword_new) and migrateUser1 / migrateUser2 (MigrateAccount), over the UserMaster rows that Splash_new and
// Login_new read and the ScannedProducts rows (points history, by Email) that the history screens read.
const crypto = require('crypto');
const mail = require('./mail.js');
const master = { useMasterKey: true };
const userRow = email => new Parse.Query('UserMaster').equalTo('Email', email).first(master);
const fail = msg => { throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, msg); };

// The history of oldemail moves to newemail.
async function moveHistory(oldemail, newemail) {
	const rows = await new Parse.Query('ScannedProducts').equalTo('Email', oldemail).limit(10000).find(master);
	rows.forEach(r => r.set('Email', newemail));
	await Parse.Object.saveAll(rows, master);
}

// {email} of an app (legacy) account: a new temporary password, mailed to the account.
Parse.Cloud.define('resetPasswordMailer', async ({ params: { email } }) => {
	const user = email && await userRow(email);
	if (!user || !user.get('Password')) fail('No app account with this e-mail');
	const password = crypto.randomBytes(4).toString('hex');
	await user.save({ Password: password, TmpPwdFlag: '1' }, master);
	await mail.record('resetPasswordMailer', email, { password });
	return 'sent';
});

// {oldemail, newemail, pwd}: no UserMaster holds newemail, so the legacy row becomes the web account's row.
Parse.Cloud.define('migrateUser1', async ({ params: { oldemail, newemail, pwd } }) => {
	const old = oldemail && newemail && pwd && await userRow(oldemail);
	if (!old) fail('No account to migrate');
	await moveHistory(oldemail, newemail);
	await old.save({ Email: newemail, Password: '' }, master);
	return old.id;
});

// {oldemail, newemail, pwd}: the web account has a row already; the legacy row's points and history join it.
Parse.Cloud.define('migrateUser2', async ({ params: { oldemail, newemail, pwd } }) => {
	const [old, user] = oldemail && newemail && pwd ? await Promise.all([userRow(oldemail), userRow(newemail)]) : [];
	if (!old || !user) fail('No account to migrate');
	await moveHistory(oldemail, newemail);
	user.increment('PointsEarned', old.get('PointsEarned') || 0);
	user.increment('PointsRedeemed', old.get('PointsRedeemed') || 0);
	await user.save(null, master);
	await old.destroy(master);
	return user.id;
});
