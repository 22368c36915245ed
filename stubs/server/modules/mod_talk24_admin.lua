-- mod_talk24_admin: a plain stand-in for the product's own server, for local tests only.
-- It answers the settings and account ad-hoc commands the app runs on the host JID, keeping the
-- devices that logged in in memory (lost when prosody stops). It also loads prosody's own
-- mod_admin_adhoc, whose commands the app's ad-hoc command browser runs as real commands.
--
-- XEP-0050 on the host JID:
--   talk24-device/my-list     result form: "devices", one entry per resource that logged in to
--                             the calling account ("identity | device id | number | trusted at
--                             (s) | by password | fingerprint | this device")
--   talk24-device/my-remove   form with "device_id": forgets that device and closes its session
--   talk24-account/delete     form with "password" and "confirm_delete": deletes the calling
--                             account when the password is right
--   talk24-store/permissions          (admins) result form: "permissions", "jid:role|perm,...:time"
--   talk24-store/permission-edit      (admins) form "jid", "role", "permissions": grants a role
--   talk24-store/permission-delete    (admins) form "jid": revokes it
--   talk24-recommendations/list       result form: "items", one line per live card
--                                     ("id|title|hero|image|room|langs|placements|tabs|divisor|
--                                     protect|starts|expires|autoplay"), and "settings"
--                                     ("divisor|protect|autoplay|max")
--   talk24-recommendations/admin-set           (admins) form with the card fields: adds or
--                                              replaces a card ("result", "message")
--   talk24-recommendations/admin-delete        (admins) form "id": deletes a card
--   talk24-recommendations/admin-settings-set  (admins) form with the slider settings
-- Admins are the accounts the server's config names in "admins".
--
-- HTTP (https on port 443, every host name lands here; the body carries the admin's jid and
-- password):
--   POST /api/android/admin/push-status     push is not configured here (no FCM account)
--   POST /api/android/admin/push-campaigns  records the campaign; nothing is delivered

local json = require "util.json";
local dataforms = require "util.dataforms";
local uuid = require "util.uuid".generate;
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local sha1 = require "util.hashes".sha1;
local usermanager = require "core.usermanager";

module:depends("http");
module:depends("adhoc");
module:depends("admin_adhoc");
local adhoc_new = module:require "adhoc".new;

local host = module.host;

-- Per bare JID: list of { resource, number, trusted_at }, in login order.
local devices = {};

module:hook("resource-bind", function (event)
	local session = event.session;
	local bare = session.username .. "@" .. host;
	local list = devices[bare];
	if not list then list = {}; devices[bare] = list; end
	for _, device in ipairs(list) do
		if device.resource == session.resource then return; end
	end
	list[#list + 1] = { resource = session.resource, number = #list + 1, trusted_at = os.time() };
end);

local util = module:require "talk24_util";

local function error_reply(condition, text)
	return util.command_error(condition, text, "modify");
end

-- Runs a two-step command: first the form, then handle(fields, data) with the submitted values.
local function form_command(layout, handle)
	return function (_, data, state)
		local step, next_state = util.form_step(layout, data, state);
		if step then return step, next_state; end
		if not data.form then return error_reply("bad-request", "A form is required"); end
		local fields, errors = layout:data(data.form);
		if errors then return error_reply("bad-request", "Invalid form"); end
		return handle(fields, data);
	end
end

local devices_form = dataforms.new {
	title = "Trusted devices";
	{ name = "devices", type = "text-multi", label = "Devices" };
};

local function my_list_handler(_, data)
	local bare = jid_bare(data.from);
	local _, _, caller_resource = jid_split(data.from);
	local entries = {};
	for _, device in ipairs(devices[bare] or {}) do
		entries[#entries + 1] = table.concat({
			device.resource,
			device.resource,
			tostring(device.number),
			tostring(device.trusted_at),
			"true",
			sha1(bare .. "/" .. device.resource, true):sub(1, 16),
			tostring(device.resource == caller_resource),
		}, " | ");
	end
	return { status = "completed", result = { layout = devices_form, values = { devices = table.concat(entries, "\n") } } };
end

local status_form = dataforms.new {
	{ name = "status", type = "text-single" };
	{ name = "message", type = "text-single" };
};

local remove_form = dataforms.new {
	title = "Remove trusted device";
	{ name = "device_id", type = "text-single", label = "Device", required = true };
};

local my_remove_handler = form_command(remove_form, function (fields, data)
	local bare = jid_bare(data.from);
	local list = devices[bare] or {};
	for i, device in ipairs(list) do
		if device.resource == fields.device_id then
			table.remove(list, i);
			local username = jid_split(bare);
			local user = prosody.hosts[host].sessions[username];
			local session = user and user.sessions[device.resource];
			if session then session:close({ condition = "policy-violation", text = "Device removed" }); end
			return { status = "completed", result = { layout = status_form, values = { status = "ok" } } };
		end
	end
	return error_reply("item-not-found", "No such device");
end);

local delete_form = dataforms.new {
	title = "Delete account";
	{ name = "password", type = "text-private", label = "Password", required = true };
	{ name = "confirm_delete", type = "text-single", label = "Type true to delete the account", required = true };
};

local account_delete_handler = form_command(delete_form, function (fields, data)
	local username = jid_split(data.from);
	local values;
	if fields.confirm_delete ~= "true" then
		values = { status = "error", message = "not_confirmed" };
	elseif not usermanager.test_password(username, host, fields.password) then
		values = { status = "error", message = "wrong_password" };
	else
		-- Deleting closes the account's sessions, so it runs once this answer is on its way.
		module:add_timer(0.5, function ()
			local ok, err = usermanager.delete_user(username, host);
			devices[username .. "@" .. host] = nil;
			module:log("info", "Deleted account %s@%s at its own request: %s", username, host, ok and "ok" or tostring(err));
		end);
		values = { status = "ok" };
	end
	return { status = "completed", result = { layout = status_form, values = values } };
end);

module:provides("adhoc", adhoc_new("My devices", "talk24-device/my-list", my_list_handler, "local_user"));
module:provides("adhoc", adhoc_new("Remove my device", "talk24-device/my-remove", my_remove_handler, "local_user"));
module:provides("adhoc", adhoc_new("Delete my account", "talk24-account/delete", account_delete_handler, "local_user"));

-- Platform roles: per bare JID { role, permissions (list), updated_at }.
local grants = {};

local roles = {
	server_admin = true, platform_owner = true, manager = true, store_manager = true, ads_manager = true,
	billing = true, owner_assistant = true, recharge_agent = true, room_admin = true, custom = true,
};

local permissions_form = dataforms.new {
	title = "Platform roles";
	{ name = "permissions", type = "text-multi", label = "Permissions" };
};

local function permissions_handler()
	local lines = {};
	for jid, grant in pairs(grants) do
		lines[#lines + 1] = jid .. ":" .. grant.role .. "|" .. table.concat(grant.permissions, ",") .. ":" .. grant.updated_at;
	end
	table.sort(lines);
	return { status = "completed", result = { layout = permissions_form, values = { permissions = table.concat(lines, "\n") } } };
end

local edit_form = dataforms.new {
	title = "Grant a platform role";
	{ name = "jid", type = "text-single", label = "Account", required = true };
	{ name = "role", type = "text-single", label = "Role", required = true };
	{ name = "permissions", type = "text-multi", label = "Permissions, one a line" };
};

local permission_edit_handler = form_command(edit_form, function (fields)
	local jid = jid_bare(fields.jid);
	local username, jid_host = jid_split(jid);
	if not username or not usermanager.user_exists(username, jid_host) then
		return error_reply("item-not-found", "No such account");
	end
	if not roles[fields.role] then return error_reply("not-acceptable", "Unknown role"); end
	local permissions = {};
	for permission in tostring(fields.permissions or ""):gmatch("[^%s,]+") do permissions[#permissions + 1] = permission; end
	grants[jid] = { role = fields.role, permissions = permissions, updated_at = os.time() };
	module:log("info", "Role %s granted to %s", fields.role, jid);
	return { status = "completed", result = { layout = status_form, values = { status = "ok" } } };
end);

local delete_grant_form = dataforms.new {
	title = "Revoke a platform role";
	{ name = "jid", type = "text-single", label = "Account", required = true };
};

local permission_delete_handler = form_command(delete_grant_form, function (fields)
	local jid = jid_bare(fields.jid);
	if not grants[jid] then return error_reply("item-not-found", "No role for this account"); end
	grants[jid] = nil;
	module:log("info", "Role of %s revoked", jid);
	return { status = "completed", result = { layout = status_form, values = { status = "ok" } } };
end);

-- Recommended cards by id, and the slider settings.
local cards = {};
local slider = { divisor = 5, protect = 10, autoplay = 5, max = 12 };

local function clean(value)
	return (tostring(value or ""):gsub("[|\r\n]", " "));
end

local list_form = dataforms.new {
	title = "Recommended cards";
	{ name = "items", type = "text-multi" };
	{ name = "settings", type = "text-single" };
};

local function recommendations_list_handler()
	local now = os.time();
	local live = {};
	for _, card in pairs(cards) do
		if card.enabled and card.starts_at <= now + 60 and (card.expires_at == 0 or card.expires_at > now) then
			live[#live + 1] = card;
		end
	end
	table.sort(live, function (a, b) return a.starts_at > b.starts_at; end);
	local lines = {};
	for i = 1, math.min(#live, slider.max) do
		local c = live[i];
		lines[i] = table.concat({ c.id, c.title, c.hero, c.image_url, c.room, c.languages, c.placements, c.tabs,
			slider.divisor, slider.protect, c.starts_at, c.expires_at, slider.autoplay }, "|");
	end
	return { status = "completed", result = { layout = list_form, values = {
		items = table.concat(lines, "\n"),
		settings = table.concat({ slider.divisor, slider.protect, slider.autoplay, slider.max }, "|"),
	} } };
end

local card_form = dataforms.new {
	title = "Recommended card";
	{ name = "id", type = "text-single" };
	{ name = "title", type = "text-single" };
	{ name = "hero", type = "text-single", required = true };
	{ name = "image_url", type = "text-single", required = true };
	{ name = "room", type = "text-single", required = true };
	{ name = "languages", type = "text-single" };
	{ name = "placements", type = "text-single" };
	{ name = "tabs", type = "text-single" };
	{ name = "starts_at", type = "text-single" };
	{ name = "expires_at", type = "text-single" };
	{ name = "enabled", type = "text-single" };
};

local result_form = dataforms.new {
	{ name = "result", type = "text-single" };
	{ name = "message", type = "text-single" };
};

local function result(status, message)
	return { status = "completed", result = { layout = result_form, values = { result = status, message = message } } };
end

local admin_set_handler = form_command(card_form, function (fields)
	if not tostring(fields.image_url):match("^https://") then return result("error", "image_url must be https"); end
	local id = clean(fields.id);
	if id:match("^%s*$") then id = uuid():sub(1, 8); end
	cards[id] = {
		id = id, title = clean(fields.title), hero = clean(fields.hero), image_url = clean(fields.image_url),
		room = clean(fields.room), languages = clean(fields.languages), placements = clean(fields.placements),
		tabs = clean(fields.tabs), starts_at = tonumber(fields.starts_at) or os.time(),
		expires_at = tonumber(fields.expires_at) or 0, enabled = fields.enabled ~= "0",
	};
	module:log("info", "Recommended card %s saved", id);
	return result("ok", id);
end);

local card_id_form = dataforms.new {
	title = "Delete recommended card";
	{ name = "id", type = "text-single", required = true };
};

local admin_delete_handler = form_command(card_id_form, function (fields)
	if not cards[fields.id] then return error_reply("item-not-found", "No such card"); end
	cards[fields.id] = nil;
	module:log("info", "Recommended card %s deleted", fields.id);
	return result("ok", nil);
end);

local slider_form = dataforms.new {
	title = "Slider settings";
	{ name = "height_divisor", type = "text-single" };
	{ name = "protect_seconds", type = "text-single" };
	{ name = "autoplay_seconds", type = "text-single" };
	{ name = "max_cards", type = "text-single" };
};

local function bounded(value, low, high, default)
	local n = tonumber(value);
	if not n then return default; end
	return math.max(low, math.min(high, math.floor(n)));
end

local admin_settings_handler = form_command(slider_form, function (fields)
	slider = {
		divisor = bounded(fields.height_divisor, 4, 8, slider.divisor),
		protect = bounded(fields.protect_seconds, 0, 120, slider.protect),
		autoplay = bounded(fields.autoplay_seconds, 3, 30, slider.autoplay),
		max = bounded(fields.max_cards, 1, 50, slider.max),
	};
	return result("ok", nil);
end);

module:provides("adhoc", adhoc_new("Platform roles", "talk24-store/permissions", permissions_handler, "admin"));
module:provides("adhoc", adhoc_new("Grant a platform role", "talk24-store/permission-edit", permission_edit_handler, "admin"));
module:provides("adhoc", adhoc_new("Revoke a platform role", "talk24-store/permission-delete", permission_delete_handler, "admin"));
module:provides("adhoc", adhoc_new("Recommended cards", "talk24-recommendations/list", recommendations_list_handler, "local_user"));
module:provides("adhoc", adhoc_new("Save recommended card", "talk24-recommendations/admin-set", admin_set_handler, "admin"));
module:provides("adhoc", adhoc_new("Delete recommended card", "talk24-recommendations/admin-delete", admin_delete_handler, "admin"));
module:provides("adhoc", adhoc_new("Recommended slider settings", "talk24-recommendations/admin-settings-set", admin_settings_handler, "admin"));

-- Push campaigns sent through the admin API, in order.
local campaigns = {};

local reply = util.json_reply;

-- The admin whose jid and password the body carries, or nil and an error code.
local function admin_of(event)
	local data = event.request.body and json.decode(event.request.body);
	if type(data) ~= "table" then return nil, "invalid_request"; end
	local bare = jid_bare(tostring(data.jid or ""));
	local username, jid_host = jid_split(bare or "");
	if not username or jid_host ~= host or not usermanager.test_password(username, host, tostring(data.password or "")) then
		return nil, "unauthorized";
	end
	if not usermanager.is_admin(bare, host) then return nil, "forbidden"; end
	return data;
end

local function handle_push_status(event)
	local data, err = admin_of(event);
	if not data then return reply(event, err == "invalid_request" and 400 or 403, { ok = false, code = err }); end
	return reply(event, 200, { ok = true, status = {
		configured = false, projectId = "", source = "", clientEmail = "", accessTokenOk = false,
		errorCode = "firebase_service_account_missing",
	} });
end

local function handle_push_campaign(event)
	local data, err = admin_of(event);
	if not data then return reply(event, err == "invalid_request" and 400 or 403, { ok = false, code = err }); end
	if type(data.title) ~= "table" or type(data.body) ~= "table" then
		return reply(event, 400, { ok = false, code = "invalid_request" });
	end
	local id = uuid();
	campaigns[#campaigns + 1] = {
		id = id, by = jid_bare(data.jid), title = data.title, body = data.body, languages = data.languages,
		countries = data.countries, url = data.url, created_at = os.time(),
	};
	module:log("info", "Push campaign %s recorded from %s (languages %q)", id, jid_bare(data.jid), tostring(data.languages));
	-- No FCM account here, so nothing is delivered.
	return reply(event, 200, { ok = true, campaignId = id, delivery = {
		attempted = 0, sent = 0, failed = 0, skipped = true, error = "fcm_not_configured",
	} });
end

module:provides("http", {
	default_path = "/api/android/admin";
	route = {
		["POST /push-status"] = handle_push_status;
		["POST /push-campaigns"] = handle_push_campaign;
	};
});
