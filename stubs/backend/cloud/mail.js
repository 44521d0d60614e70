// Stands in for the mail and push sending of the maker's cloud code: records each in class SentMail.
module.exports.record = (fn, to, fields) => new Parse.Object('SentMail').save({ function: fn, to, ...fields }, { useMasterKey: true });
