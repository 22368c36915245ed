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

local dataforms = require "util.dataforms";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local sha1 = require "util.hashes".sha1;
local usermanager = require "core.usermanager";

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

local function error_reply(condition, text)
	return { status = "error", error = { type = "modify", condition = condition, text = text } };
end

-- Runs a two-step command: first the form, then handle(fields, data) with the submitted values.
local function form_command(layout, handle)
	return function (_, data, state)
		if not (state or data.form) then
			return {
				status = "executing";
				actions = { "complete", default = "complete" };
				form = layout;
			}, "executing";
		end
		if data.action == "cancel" then return { status = "canceled" }; end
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
	{ name = "confirm_delete", type = "boolean", label = "Delete the account", required = true };
};

local account_delete_handler = form_command(delete_form, function (fields, data)
	local username = jid_split(data.from);
	local values;
	if not fields.confirm_delete then
		values = { status = "error", message = "not_confirmed" };
	elseif not usermanager.test_password(username, host, fields.password) then
		values = { status = "error", message = "wrong_password" };
	else
		local ok, err = usermanager.delete_user(username, host);
		if ok then
			devices[username .. "@" .. host] = nil;
			module:log("info", "Deleted account %s@%s at its own request", username, host);
			values = { status = "ok" };
		else
			values = { status = "error", message = tostring(err) };
		end
	end
	return { status = "completed", result = { layout = status_form, values = values } };
end);

module:provides("adhoc", adhoc_new("My devices", "talk24-device/my-list", my_list_handler, "local_user"));
module:provides("adhoc", adhoc_new("Remove my device", "talk24-device/my-remove", my_remove_handler, "local_user"));
module:provides("adhoc", adhoc_new("Delete my account", "talk24-account/delete", account_delete_handler, "local_user"));
