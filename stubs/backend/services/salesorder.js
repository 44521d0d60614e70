// Stands in for the sales-order lookup service (SystemParams SalesOrderLink + order number, GET):
// answers the order's lines from ../data/orders.json as a JSON array, country and state on the first line;
// an unknown order answers an empty array, a malformed number 400.
const orders = require('../data/orders.json');

module.exports = function (app) {
	app.get('/salesorder/:no', (req, res) => {
		if (!/^[\w-]+$/.test(req.params.no)) return res.status(400).json({ error: 'malformed order number' });
		const order = orders[req.params.no];
		if (!order) return res.json([]);
		res.json(order.lines.map((l, i) => Object.assign({ ship_to_customer_name: order.shipTo, sgn_name: order.sgn }, l,
			i === 0 ? { country: order.country, state: order.state } : {})));
	});
};
