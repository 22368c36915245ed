-- Prosody 0.12 configuration for the local test server (see stubs/server/README.md).
-- This is a template: stubs/server/start replaces @RUN_DIR@ and @MODULE_DIR@ and writes the
-- result to stubs/server/run/prosody.cfg.lua, which is the file prosody and prosodyctl are given.

-- The start script runs as root (it binds port 443), so prosody keeps root instead of switching user.
run_as_root = true
pidfile = "@RUN_DIR@/prosody.pid"
data_path = "@RUN_DIR@/data"
log = {
	{ levels = { min = "info" }, to = "file", filename = "@RUN_DIR@/prosody.log" };
}
plugin_paths = { "@MODULE_DIR@" }

-- Local machine only.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { 443 }
-- Every Host header that names no prosody host lands on xmpp.example (the stand-in's routes).
http_default_host = "xmpp.example"

admins = { "admin@xmpp.example" }

authentication = "internal_hashed"
storage = "internal"
allow_registration = false
c2s_require_encryption = true
s2s_require_encryption = true

-- One certificate (signed by the local CA that start makes) covers every host name.
certificates = "@RUN_DIR@/certs"
ssl = {
	certificate = "@RUN_DIR@/certs/server.crt";
	key = "@RUN_DIR@/certs/server.key";
}

modules_enabled = {
	"roster";
	"saslauth";
	"tls";
	"disco";
	"presence";
	-- vcard-temp (XEP-0054) stored as sent, so the bio (DESC) reads back as DESC; vcard_legacy's
	-- mapping onto vCard4 hands it back as NOTE. Users without a vCard: see mod_talk24_contacts.
	"vcard";
	"private";
	"mam";
	"carbons";
	"blocklist";
	"lastactivity";
	"adhoc";
	"announce";
	"version";
	"ping";
	"pep";
	"uptime";
	"http";
	"posix";
	-- Lets `prosodyctl --config run/prosody.cfg.lua shell` talk to the running server.
	"admin_shell";
}
modules_disabled = { "s2s" }

VirtualHost "xmpp.example"
	-- The stand-ins for the product's own server (stubs/server/modules), one module per area.
	modules_enabled = {
		"talk24_standin";
		"talk24_captcha";
		"talk24_contacts";
		"talk24_services";
		"talk24_chat";
		"talk24_rooms";
		"talk24_calls";
		"talk24_entertainment";
		"talk24_store";
		"talk24_admin";
	}
	disco_items = {
		{ "upload.xmpp.example", "HTTP file upload" };
	}

-- The developer account that crash reports go to (AppDefaults.DEVELOPER_JID); stubs/server/start
-- makes it. Without mod_http here, https requests for messenger.example still land on
-- http_default_host.
VirtualHost "messenger.example"
	modules_disabled = { "s2s"; "http" }

Component "conference.xmpp.example" "muc"
	modules_enabled = { "muc_mam"; "talk24_captcha" }

-- XEP-0363 uploads; its URLs are https://upload.xmpp.example/file_share/...
Component "upload.xmpp.example" "http_file_share"
	http_file_share_size_limit = 16 * 1024 * 1024

-- Names the app reaches only over https. Prosody's https port accepts only the TLS server names
-- (SNI) of hosts it has, so each of them is declared as a host here. No component ever connects
-- to them (component_ports is empty); having no HTTP routes of their own, their requests fall
-- through to http_default_host, where mod_talk24_standin serves /api.
Component "chat-service.example"
Component "mail.chat-service.example"
Component "accounts.example"
Component "push.example"
Component "deeplink-host.example"
Component "api.klipy.com"
Component "www.googleapis.com"
