// Test extension (Rhino): echoes "as" + requests since init + the request's value
var count;

function init() {
	count = 0;
}

function destroy() {
}

function handleRequest(cmd, params, user, fromRoom) {
	var to = new java.util.LinkedList();
	to.add(user.getChannel());
	count++;

	if (typeof params.length == "number") {
		_server.sendResponse([cmd, "as" + count + params[0]], fromRoom, user, to);
	} else {
		var res = new Packages.it.ixnetec.smartfoxserver.lib.ActionscriptObject();
		res.put("_cmd", cmd);
		res.put("v", "as" + count + params.getString("v"));
		_server.sendResponse(res, fromRoom, user, to);
	}
}

function handleInternalEvent(evt) {
}
