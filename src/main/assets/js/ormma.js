// ORMMA calls of an ad page, on ormmaview's properties and the SDK's RichMediaBridge.
var ormma = {
	getState: function () { return ormmaview.props.state; },
	isViewable: function () { return ormmaview.props.viewable; },
	getMaxSize: function () { return ormmaview.props.maxSize; },
	getScreenSize: function () { return ormmaview.props.screenSize; },
	getExpandProperties: function () { return ormmaview.props.expandProperties; },
	setExpandProperties: function (p) { for (var k in p) ormmaview.props.expandProperties[k] = p[k]; },
	addEventListener: function (event, fn) { ormmaview.addEventListener(event, fn); },
	removeEventListener: function (event, fn) { ormmaview.removeEventListener(event, fn); },
	open: function (url) { RichMediaBridge.open(url, true, true, true); },
	close: function () { RichMediaBridge.close(); },
	// Expands to the given size (or the expand properties), with url in a popup or in place without one.
	expand: function (dim, url) {
		var p = ormmaview.props.expandProperties;
		RichMediaBridge.mraidExpand(url || null, (dim && dim.width) || p.width || 0, (dim && dim.height) || p.height || 0, !!p.useCustomClose);
	},
	resize: function (width, height) { RichMediaBridge.setAdSize(width, height); }
};
