// Stands in for the app maker's cloud code: loads every other cloud/*.js (each area's Parse.Cloud.define calls).
require('fs').readdirSync(__dirname).filter(f => f.endsWith('.js') && f !== 'main.js').forEach(f => require('./' + f));
