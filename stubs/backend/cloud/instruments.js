// Stands in for the maker's cloud function createInstrumentGroupEntry (called by InstrumentAdd2 and InstrumentEdit):
// the InstrumentGroup row of a serial number (serialNo, groupPoints as Login_new and Splash_new read it), made when
// absent; answers its objectId, or "Error" when no serial number is given.
Parse.Cloud.define('createInstrumentGroupEntry', async req => {
	const { instrumentTitle, serialNo } = req.params;
	if (!serialNo) return 'Error';
	const found = await new Parse.Query('InstrumentGroup').equalTo('serialNo', serialNo).first({ useMasterKey: true });
	return (found || await new Parse.Object('InstrumentGroup').save({ instrumentTitle, serialNo, groupPoints: 0 }, { useMasterKey: true })).id;
});

