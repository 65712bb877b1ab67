-- Local XMPP server (prosody) standing in for im.messaging.example; stubs/start copies it to $STUB_DIR/prosody.
local d = (os.getenv("STUB_DIR") or "/tmp/chatitout-stubs") .. "/prosody"
data_path = d .. "/data"; pidfile = d .. "/prosody.pid"; log = { info = d .. "/prosody.log" }
plugin_paths = { d }; certificates = d .. "/certs"; interfaces = { "127.0.0.1" }
c2s_require_encryption = false; allow_unencrypted_plain_auth = true; authentication = "internal_plain"
allow_registration = true; c2s_stanza_size_limit = 10 * 1024 * 1024
modules_enabled = { "roster", "saslauth", "disco", "vcard", "register", "ping", "offline", "posix", "x_delay" }
modules_disabled = { "s2s" }
VirtualHost "im.messaging.example"
