# Test extension (Jython): echoes "py" + requests since init + the request's value
from it.ixnetec.smartfoxserver.lib import ActionscriptObject
from java.util import LinkedList

def init():
	global count
	count = 0

def destroy():
	pass

def handleRequest(cmd, params, user, fromRoom):
	global count
	count += 1
	to = LinkedList()
	to.add(user.getChannel())

	if isinstance(params, ActionscriptObject):
		res = ActionscriptObject()
		res.put("_cmd", cmd)
		res.put("v", "py%d%s" % (count, params.getString("v")))
		_server.sendResponse(res, fromRoom, user, to)
	else:
		_server.sendResponse([cmd, "py%d%s" % (count, params[0])], fromRoom, user, to)

def handleInternalEvent(evt):
	pass
