// Stands in for the outside rewards-catalogue service that com.example.rewardsapi.Api calls (form POST /rewards/api):
// checks each request's HMAC-SHA1 checksum (hex, under the shared key, over its other parameters sorted by name as
// name=value joined by &), answers view_item and search_catalog from ../data/catalog.json for the request's socket,
// and places orders with new order numbers. Any refusal answers 400 { error_response: { code, message } }.
const crypto = require('crypto');
const catalog = require('../data/catalog.json');
let lastOrder = 700000;

module.exports = function (app) {
	app.post('/rewards/api', (req, res) => {
		const fail = (code, message) => res.status(400).json({ error_response: { code, message } });
		const { checksum, ...params } = req.body || {};
		const signed = Object.keys(params).sort().map(k => k + '=' + params[k]).join('&');
		if (checksum !== crypto.createHmac('sha1', catalog.key).update(signed).digest('hex')) return fail('checksum', 'Invalid checksum');
		const items = catalog.sockets[params.socket_id];
		if (!items) return fail('socket', 'Unknown socket id');
		const item = items.find(i => i.catalog_item_id === params.catalog_item_id);
		if (params.method === 'search_catalog') {
			const search = (params.search || '').toLowerCase(), page = Math.max(1, Number(params.page) || 1);
			const found = items.filter(i => i.name.toLowerCase().includes(search) && (!params.points || i.points <= Number(params.points)));
			return res.json({ search_catalog_response: { search_catalog_result: { items: { CatalogItem: found.slice(page * 10 - 10, page * 10) } } } });
		}
		if (!['view_item', 'order_place'].includes(params.method)) return fail('method', 'Unknown method');
		if (!item) return fail('item', 'Unknown catalog item');
		if (params.method === 'view_item') return res.json({ view_item_response: { view_item_result: { item } } });
		if (!item.available) return fail('unavailable', 'Item is not available');
		if (params.catalog_price !== item.catalog_price) return fail('price', 'Price does not match the catalogue');
		if (!params.external_user_id) return fail('user', 'External user id missing');
		res.json({ order_place_response: { order_place_result: { order_number: String(++lastOrder), catalog_item_id: item.catalog_item_id } } });
	});
};
