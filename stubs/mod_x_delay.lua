-- Local prosody module: stamps messages stored for offline users with legacy jabber:x:delay (XEP-0091) too.
module:hook("message/offline/handle", function(e)
	e.stanza:tag("x", { xmlns = "jabber:x:delay", from = module.host, stamp = os.date("!%Y%m%dT%H:%M:%S") }):up()
end, 1)
