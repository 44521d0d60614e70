// Stands in for the web shop's SOAP user service (UserAuthenticationRequest, UserGetRequest; SOAP 1.1)
// at the three endpoints the app names, over the users in ../data/users.json.
const users = require('../data/users.json');
const NS = 'http://www.comergent.com/webservices/';

// A minimal XML reader: { name (local), kids, text } per element.
function parseXml(src) {
	const root = { kids: [], text: '' }, stack = [root], re = /<(\/?)(?:[\w.-]+:)?([\w.-]+)[^>]*?(\/?)>|([^<]+)/g;
	src = src.replace(/<\?[\s\S]*?\?>|<!--[\s\S]*?-->/g, '');
	for (let m; (m = re.exec(src)); ) {
		const top = stack[stack.length - 1];
		if (m[4] !== undefined) top.text += m[4].replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&apos;/g, "'").replace(/&amp;/g, '&');
		else if (m[1]) stack.pop();
		else { const el = { name: m[2], kids: [], text: '' }; top.kids.push(el); if (!m[3]) stack.push(el); }
	}
	return root;
}
const kid = (el, name) => el && el.kids.find(k => k.name === name);
const val = (el, name) => (kid(el, name) || { text: '' }).text.trim();
const esc = s => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
// [name, value] pairs to elements; an array value holds child pairs.
const xml = pairs => pairs.map(([n, v]) => `<${n}>${Array.isArray(v) ? xml(v) : esc(v)}</${n}>`).join('');
const envelope = body => `<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>${body}</soap:Body></soap:Envelope>`;

module.exports = function (app) {
	app.post(['/order/catalog/msg/lt/soap', '/catalog/soap'], (req, res) => {
		const fault = msg => res.status(500).type('text/xml').send(envelope(`<soap:Fault><faultcode>soap:Client</faultcode><faultstring>${esc(msg)}</faultstring></soap:Fault>`));
		const env = kid(parseXml(String(req.body || '')), 'Envelope');
		const op = kid(kid(env, 'Body'), 'UserAuthenticationRequest') || kid(kid(env, 'Body'), 'UserGetRequest');
		if (!op || req.get('SOAPAction') === undefined) return fault('Expected a UserAuthenticationRequest or UserGetRequest with a SOAPAction');
		const remote = kid(op, 'RemoteUser'), contact = kid(op, 'UserContact');
		if (!val(remote, 'UserLogin') || !val(remote, 'UserAuthenticator')) return fault('RemoteUser credentials missing');
		const login = val(contact, 'UserLogin').toLowerCase();
		const user = users.find(u => u.login.toLowerCase() === login);
		const auth = op.name === 'UserAuthenticationRequest';
		if (!user || (auth ? val(contact, 'UserPassword') !== user.password : val(contact, 'UserKey') !== String(user.key)))
			return fault(auth ? 'Invalid user login or password' : 'Unknown user login or key');
		const id = [['UserKey', user.key], ['UserLogin', user.login]];
		const fields = auth ? id : id.concat([['FirstName', user.firstName], ['LastName', user.lastName], ['EmailAddress', user.email], ['UserCountry', user.country],
			['UserContactAddressList', user.addresses.map(a => ['UserContactAddress', [['Address1', a.address1], ['Address2', a.address2],
				['Address3', a.address3], ['City', a.city], ['Zip', a.zip]]])]]);
		const dXML = [['Status', 'Success'], ['RemoteUserLogin', val(remote, 'UserLogin')], ['UserContact', fields]];
		const reply = op.name.replace(/Request$/, 'Response');
		res.type('text/xml').send(envelope(`<${reply} xmlns="${NS}">${xml([['dXML', dXML]])}</${reply}>`));
	});
};
