-- Stand-in for the rental service's XMPP server: Prosody (Debian package "prosody") configured for
-- the app and the stand-in's web_app bot. One virtual host, xmpp.lodging.example (Globle.IM_DOMAIN),
-- plain-text c2s on 127.0.0.1:5222 only (Smack runs with SecurityMode.disabled), no s2s, no HTTP.
-- Accounts (userid@xmpp.lodging.example for each user of stubs/data.json, and web_app) are created
-- by start.sh next to this file, which also creates the data folder and starts the server.

data_path = "/tmp/prosody-data"
pidfile = "/tmp/prosody-data/prosody.pid"
-- No certificates: TLS is not offered.
certificates = "/tmp/prosody-data"
log = {
	info = "/tmp/prosody-data/prosody.log";
}

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
s2s_direct_tls_ports = { }

-- mod_stream_error_plain.lua (next to this file, copied here by start.sh): stream errors carry their
-- condition only.
plugin_paths = { "/tmp/prosody-data/plugins" }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"ping";
	"offline";
	"posix";
	"stream_error_plain";
}
modules_disabled = {
	"s2s";
}

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost "xmpp.lodging.example"
