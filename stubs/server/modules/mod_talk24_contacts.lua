-- mod_talk24_contacts: a plain stand-in for the product's own server in the contacts and profile
-- jobs, for local tests only. Passwords are this prosody's accounts; levels live in memory (lost
-- when prosody stops) and start unfunded: no XP, level 0. It does not try to behave like the real
-- service beyond what the app reads from the answers.
--
-- HTTP (https on port 443; http_default_host sends every host name the app uses here):
--   POST /api/account/change-password  checks the old password and sets the new one
-- XEP-0050 on the host JID:
--   talk24-store/level-status          level, tier and XP of the JID in the "user" field
--   talk24-test/level-set              (admins only, for tests) sets a user's XP

local json = require "util.json";
local dataforms = require "util.dataforms";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local usermanager = require "core.usermanager";

module:depends("http");
module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;

local host = module.host;

-- Per bare JID: { xp, recharge_xp, activity_score, updated_at }.
local levels = {};

local function trim(s)
	return (tostring(s or ""):gsub("^%s+", ""):gsub("%s+$", ""));
end

local function reply(event, status, body)
	event.response.status_code = status;
	event.response.headers.content_type = "application/json";
	return json.encode(body);
end

local function fail(event, status, code)
	return reply(event, status, { ok = false, code = code });
end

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

-- The app's curve: level n starts at 100*(n-1)^2 XP. Without any XP the wallet is unfunded: 0.
local function level_of(xp)
	if xp <= 0 then return 0; end
	return math.floor(math.sqrt(xp / 100)) + 1;
end

local function tier_of(level)
	if level >= 50 then return "legendary";
	elseif level >= 40 then return "royal";
	elseif level >= 30 then return "platinum";
	elseif level >= 20 then return "gold";
	elseif level >= 10 then return "silver";
	end
	return "bronze";
end

local function level_record(bare)
	return levels[bare] or { xp = 0, recharge_xp = 0, activity_score = 0, updated_at = 0 };
end

-- A bare JID for the "user" value: "alice" and "alice@host/res" both name alice@host.
local function user_jid(value, fallback)
	value = trim(value);
	if value == "" then return jid_bare(fallback); end
	local node, domain = jid_split(value);
	if not domain then return nil; end
	if not node then return value .. "@" .. host; end
	return node .. "@" .. domain;
end

local user_form = dataforms.new {
	title = "Level status";
	{ name = "user", type = "text-single", label = "User" };
};

local status_form = dataforms.new {
	title = "Level status";
	{ name = "jid", type = "jid-single" };
	{ name = "user", type = "text-single" };
	{ name = "level", type = "text-single" };
	{ name = "tier", type = "text-single" };
	{ name = "xp", type = "text-single" };
	{ name = "recharge_xp", type = "text-single" };
	{ name = "activity_score", type = "text-single" };
	{ name = "updated_at", type = "text-single" };
};

local function bad_request(text)
	return { status = "error", error = { type = "modify", condition = "bad-request", text = text } };
end

local function level_status_handler(_, data, state)
	if not (state or data.form) then
		return { status = "executing", actions = { "complete", default = "complete" }, form = user_form }, "executing";
	end
	if data.action == "cancel" then return { status = "canceled" }; end
	local fields = data.form and user_form:data(data.form) or {};
	local bare = user_jid(fields.user, data.from);
	if not bare then return bad_request("invalid user"); end
	local record = level_record(bare);
	local level = level_of(record.xp);
	return { status = "completed", result = { layout = status_form, values = {
		jid = bare, user = (jid_split(bare)), level = tostring(level), tier = tier_of(level),
		xp = tostring(record.xp), recharge_xp = tostring(record.recharge_xp),
		activity_score = tostring(record.activity_score), updated_at = tostring(record.updated_at),
	} } };
end

local level_set_form = dataforms.new {
	title = "Set level (tests)";
	{ name = "user", type = "text-single", label = "User", required = true };
	{ name = "xp", type = "text-single", label = "XP", required = true };
};

local function level_set_handler(_, data, state)
	if not (state or data.form) then
		return { status = "executing", actions = { "complete", default = "complete" }, form = level_set_form }, "executing";
	end
	if data.action == "cancel" then return { status = "canceled" }; end
	local fields = level_set_form:data(data.form);
	local bare = user_jid(fields.user, data.from);
	local xp = tonumber(fields.xp);
	if not bare or not xp or xp < 0 then return bad_request("user and a non-negative xp are required"); end
	levels[bare] = { xp = math.floor(xp), recharge_xp = 0, activity_score = 0, updated_at = os.time() };
	module:log("info", "Test set the XP of %s to %d", bare, xp);
	return { status = "completed", info = "level " .. level_of(xp) };
end

module:provides("adhoc", adhoc_new("Level status", "talk24-store/level-status", level_status_handler, "local_user"));
module:provides("adhoc", adhoc_new("Set level (tests)", "talk24-test/level-set", level_set_handler, "admin"));
