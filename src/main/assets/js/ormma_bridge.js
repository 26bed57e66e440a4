// The ad page's side of the SDK (Util.extractJSLibrary copies it next to ormma.js and mraid.js):
// ormmaview keeps the ad's properties, which the SDK changes through ormmaview.fireChangeEvent
// (state, ready, viewable, maxSize, screenSize), and tells the page's listeners.
var ormmaview = (function () {
	var listeners = {};
	var props = { state: "loading", viewable: false, maxSize: {}, screenSize: {}, expandProperties: {} };
	function fire(event, args) {
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			try { list[i].apply(null, args); } catch (e) { console.log(e); }
		}
	}
	return {
		props: props,
		addEventListener: function (event, fn) { (listeners[event] = listeners[event] || []).push(fn); },
		removeEventListener: function (event, fn) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--) if (!fn || list[i] === fn) list.splice(i, 1);
		},
		fireEvent: function (event) { fire(event, Array.prototype.slice.call(arguments, 1)); },
		fireChangeEvent: function (changed) {
			var before = props.state;
			for (var k in changed) if (k != "ready") props[k] = changed[k];
			if ("ready" in changed) fire("ready", []);
			if (props.state != before) fire("stateChange", [props.state]);
			if ("viewable" in changed) fire("viewableChange", [props.viewable]);
			if ("maxSize" in changed || "screenSize" in changed) fire("sizeChange", [props.screenSize.width, props.screenSize.height]);
			fire("info", [JSON.stringify(changed)]);
		}
	};
})();
