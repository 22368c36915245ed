-- mod_talk24_contacts: a plain stand-in for the product's own server in the contacts and profile
-- jobs, for local tests only. Passwords are this prosody's accounts. It does not try to behave like
-- the real service beyond what the app reads from the answers. Levels (talk24-store/level-status)
-- are the store stand-in's (mod_talk24_store), computed from wallet credit.
--
-- HTTP (https on port 443; http_default_host sends every host name the app uses here):
--   POST /api/account/change-password  checks the old password and sets the new one
--
-- vcard-temp (iq get, ahead of prosody's mod_vcard): a user with no stored vCard is answered an empty
-- one instead of item-not-found, as the app reads its own and its contacts' vCards before any is saved.

local json = require "util.json";
local nodeprep = require "util.encodings".stringprep.nodeprep;
local usermanager = require "core.usermanager";
local st = require "util.stanza";
local jid_split = require "util.jid".split;

module:depends("http");
local util = module:require "talk24_util";

local host = module.host;

local trim, reply = util.trim, util.json_reply;

local fail = util.json_fail;

local function handle_change_password(event)
	local data = json.decode(event.request.body or "");
	if type(data) ~= "table" then return fail(event, 400, "invalid_request"); end
	local username = nodeprep(trim(data.username):lower());
	if not username or username == "" or not usermanager.user_exists(username, host) then
		return fail(event, 404, "not_found");
	end
	if type(data.oldPassword) ~= "string" or not usermanager.test_password(username, host, data.oldPassword) then
		return fail(event, 403, "forbidden");
	end
	local password = data.newPassword;
	if type(password) ~= "string" or #password < 8 then
		return fail(event, 400, "weak_password");
	end
	local ok, err = usermanager.set_password(username, password, host);
	if not ok then
		module:log("warn", "Could not change the password of %s@%s: %s", username, host, tostring(err));
		return fail(event, 500, "internal_error");
	end
	module:log("info", "Password changed for %s@%s over HTTP", username, host);
	return reply(event, 200, { ok = true });
end

module:provides("http", {
	name = "contacts";
	default_path = "/api/account";
	route = {
		["POST /change-password"] = handle_change_password;
	};
});

local vcards = module:open_store("vcard");

module:hook("iq/bare/vcard-temp:vCard", function (event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "get" then return; end
	local username = stanza.attr.to and jid_split(stanza.attr.to) or origin.username;
	if vcards:get(username) == nil then
		origin.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
		return true;
	end
end, 1);
