// Stands in for the redeem part of the maker's cloud code, written from its callers (GiftSelected, LabGift, Training):
// each function mails (sendPush: pushes) what was redeemed and records it through mail.js in class SentMail.
const mail = require('./mail.js');
const send = (fn, to, keys) => Parse.Cloud.define(fn, async ({ params: p }) => {
	const fields = {};
	keys.filter(k => p[k] !== undefined).forEach(k => fields[k] = p[k]);
	await mail.record(fn, to(p), fields);
	return 'sent';
});
// GiftSelected: the catalogue gift card's order number (coupon) to the user.
send('mailGiftCard', p => p.email, ['gift', 'coupon', 'inst', 'username']);
send('sendPush', p => p.email, ['username', 'fname', 'salesorderno', 'useremail', 'products']);
// LabGift: the order with its "LT" reference code; a discount gift without a code goes to the sales rep in email.
const labGift = ['gift', 'coupon', 'phone', 'role', 'giftInstructions', 'inst', 'useremail', 'username'];
send('mailNewPhysicalGifts', p => p.email || p.useremail, labGift);
send('mailNewConsumerGifts', p => p.email || p.useremail, labGift);
send('mailGiftCardProductDiscount', p => p.email || p.useremail, labGift);
// Training: the training or compliance-service coupon to the user.
send('mailGiftCardTraining', p => p.email, ['gift', 'coupon', 'username']);
send('mailGiftCardService', p => p.email, ['gift', 'coupon', 'username']);

// RedeemPoints asks for Gifts3 with userType in (customer type, null, ""): on the maker's server a null in $in matched
// gifts with no userType, while parse-server's PostgreSQL adapter drops the null and misnumbers the values after it.
// Rewritten here to that meaning: one of the given values, or no userType.
Parse.Cloud.beforeFind('Gifts3', ({ query }) => {
	const json = query.toJSON(), list = json.where.userType && json.where.userType.$in;
	if (!list || !list.includes(null)) return;
	delete json.where.userType;
	json.where.$or = [{ userType: { $in: list.filter(v => v !== null) } }, { userType: { $exists: false } }];
	query.withJSON(json);
});
