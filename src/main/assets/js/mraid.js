// MRAID calls of an ad page, on the same properties and bridge as ormma.js.
var mraid = {
	getVersion: function () { return "1.0"; },
	getState: ormma.getState,
	isViewable: ormma.isViewable,
	getExpandProperties: ormma.getExpandProperties,
	setExpandProperties: ormma.setExpandProperties,
	useCustomClose: function (use) { ormmaview.props.expandProperties.useCustomClose = !!use; },
	addEventListener: ormma.addEventListener,
	removeEventListener: ormma.removeEventListener,
	open: ormma.open,
	close: ormma.close,
	expand: function (url) { ormma.expand(null, url); }
};
