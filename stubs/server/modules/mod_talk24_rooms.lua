-- mod_talk24_rooms: a plain stand-in for the product's own room (MUC) server logic, for local
-- tests only. It sits on the VirtualHost, watches the MUC component conference.<host> for joins,
-- affiliation changes and room life, and keeps everything in memory (lost when prosody stops).
-- Paid room tools (audit log, recent visitors, device bans) answer "not purchased" until the
-- room's tool is bought in the store (mod_talk24_store) or a test grants it with
-- talk24-room-test/grant, which only the server's admins may run.
--
-- XEP-0050 on the host JID:
--   muc_room_profile_get          room, service -> avatar_url
--   muc_room_profile_set          room, service, avatar_url (room owners only)
--   muc_primary_owner_set         room, service, jid (room owners only; makes jid an owner)
--   muc_primary_owner_delete      room, service (room owners only)
--   talk24-room-audit/list        room_jid, query, limit -> events "at:event:actor:target:before:after:reason"
--   talk24-room-visitors/status   room_jid -> enabled, can_manage
--   talk24-room-visitors/list     room_jid, limit -> visitors "jid|nick|device|last_seen|visits_7d"
--   talk24-room-device-ban/status room_jid -> enabled, can_manage
--   talk24-room-device-ban/list   room_jid -> bans "id|device|reason|until|by|created|target_jid|target_nick"
--   talk24-room-device-ban/add    room_jid, device_id, target_jid, target_nick, reason
--   talk24-room-device-ban/remove room_jid, device_id
--   talk24-room-test/grant        room_jid, feature (audit | visitors | device-ban); tests only
-- A banned device (the app's resource "t24a.<16 chars>....") cannot join the room.
-- disco#items on a room's JID lists its occupants (room@service/nick, named by nick), which
-- prosody 0.12 itself answers with an empty list.
-- Times (at, last_seen, created) are seconds since the epoch, as the app's compactDateTime reads them.

local st = require "util.stanza";
local dataforms = require "util.dataforms";
local jid_bare = require "util.jid".bare;
local jid_resource = require "util.jid".resource;
local jid_split = require "util.jid".split;

module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;

local muc_host = "conference." .. module.host;

-- Per room JID: granted features, audit events, visitors by bare JID, device bans by device id.
local granted, audit, visitors, bans, profiles, primary_owner = {}, {}, {}, {}, {}, {};
local next_ban_id = 1;

local function per_room(map, room_jid)
	local t = map[room_jid];
	if not t then t = {}; map[room_jid] = t; end
	return t;
end

-- mod_talk24_store's wallets, shared so a room tool bought for the room turns it on.
local wallets = module:shared("talk24_store/wallets");
local feature_types = { audit = "room_audit", visitors = "room_visitors", ["device-ban"] = "room_device_ban" };

local function get_room(room_jid)
	local muc = prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
	return muc and muc.get_room_from_jid(room_jid);
end

local function device_of(full_jid)
	local parts = {};
	for part in (jid_resource(full_jid) or ""):gmatch("[^.]+") do parts[#parts + 1] = part; end
	if #parts >= 5 and parts[1] == "t24a" and #parts[2] == 16 then return parts[2]:lower(); end
	return "";
end

local function record(room_jid, event, actor, target, before, after, reason)
	local events = per_room(audit, room_jid);
	events[#events + 1] = table.concat({ tostring(os.time()), event, actor or "", target or "",
		before or "", after or "", reason or "" }, ":");
end

local util = module:require "talk24_util";
local error_result = util.command_error;

local function enabled(room_jid, feature)
	return per_room(granted, room_jid)[feature] == true or util.subscription(wallets, feature_types[feature], room_jid) ~= nil;
end

-- Each command asks for its fields first, then answers with a result form. User commands are
-- unlisted (util.UNLISTED says why).
local function command(node, fields, result_fields, permission, handler)
	local request = dataforms.new(fields);
	local result = dataforms.new(result_fields);
	module:provides("adhoc", adhoc_new(node, node, function(_, data, state)
		local step, next_state = util.form_step(request, data, state);
		if step then return step, next_state; end
		local values = request:data(data.form);
		local answer, err_condition, err_text = handler(jid_bare(data.from), values or {});
		if not answer then return error_result(err_condition, err_text); end
		return { status = "completed", result = { layout = result, values = answer } };
	end, permission or util.UNLISTED));
end

local function room_of(values)
	local room_jid = values.room_jid or (values.room and values.service and (values.room .. "@" .. values.service));
	local room = room_jid and get_room(room_jid);
	return room, room_jid;
end

local function affiliation(room, bare) return room:get_affiliation(bare) or "none"; end
local function is_owner(room, bare) return affiliation(room, bare) == "owner"; end
local function can_manage(room, bare)
	local aff = affiliation(room, bare);
	return aff == "owner" or aff == "admin";
end

local room_fields = {
	{ name = "room", type = "text-single" };
	{ name = "service", type = "text-single" };
};

command("muc_room_profile_get", room_fields, { { name = "avatar_url", type = "text-single" } }, nil,
	function(_, values)
		local room, room_jid = room_of(values);
		if not room then return nil, "item-not-found", "room_not_found"; end
		return { avatar_url = per_room(profiles, room_jid).avatar_url or "" };
	end);

command("muc_room_profile_set", { room_fields[1], room_fields[2], { name = "avatar_url", type = "text-single" } },
	{ { name = "status", type = "text-single" } }, nil,
	function(from, values)
		local room, room_jid = room_of(values);
		if not room then return nil, "item-not-found", "room_not_found"; end
		if not is_owner(room, from) then return nil, "forbidden", "owner_required"; end
		local profile = per_room(profiles, room_jid);
		record(room_jid, "room_profile_changed", from, room_jid, profile.avatar_url, values.avatar_url, "");
		profile.avatar_url = values.avatar_url ~= "" and values.avatar_url or nil;
		return { status = "ok" };
	end);

command("muc_primary_owner_set", { room_fields[1], room_fields[2], { name = "jid", type = "jid-single" } },
	{ { name = "status", type = "text-single" } }, nil,
	function(from, values)
		local room, room_jid = room_of(values);
		if not room then return nil, "item-not-found", "room_not_found"; end
		if not is_owner(room, from) then return nil, "forbidden", "owner_required"; end
		local target = jid_bare(tostring(values.jid or ""));
		if not target or target == "" then return nil, "bad-request", "jid_required"; end
		local ok, err, condition = room:set_affiliation(from, target, "owner", "primary owner");
		if not ok then return nil, condition or "not-allowed", tostring(err); end
		primary_owner[room_jid] = target;
		return { status = "ok" };
	end);

command("muc_primary_owner_delete", room_fields, { { name = "status", type = "text-single" } }, nil,
	function(from, values)
		local room, room_jid = room_of(values);
		if not room then return nil, "item-not-found", "room_not_found"; end
		if not is_owner(room, from) then return nil, "forbidden", "owner_required"; end
		primary_owner[room_jid] = nil;
		return { status = "ok" };
	end);

local room_jid_field = { name = "room_jid", type = "jid-single" };

command("talk24-room-audit/list",
	{ room_jid_field, { name = "query", type = "text-single" }, { name = "limit", type = "text-single" } },
	{ { name = "events", type = "list-multi" } }, nil,
	function(from, values)
		local room, room_jid = room_of(values);
		if not room then return nil, "item-not-found", "room_not_found"; end
		if not enabled(room_jid, "audit") then return nil, "not-allowed", "not_purchased"; end
		if not is_owner(room, from) then return nil, "forbidden", "owner_required"; end
		local query, limit = (values.query or ""):lower(), tonumber(values.limit) or 100;
		local events, out = per_room(audit, room_jid), {};
		for i = #events, 1, -1 do
			if #out >= limit then break; end
			if query == "" or events[i]:lower():find(query, 1, true) then out[#out + 1] = events[i]; end
		end
		return { events = out };
	end);

local function status_command(feature)
	command("talk24-room-" .. feature .. "/status", { room_jid_field },
		{ { name = "enabled", type = "boolean" }, { name = "can_manage", type = "boolean" } }, nil,
		function(from, values)
			local room, room_jid = room_of(values);
			if not room then return nil, "item-not-found", "room_not_found"; end
			return { enabled = enabled(room_jid, feature), can_manage = can_manage(room, from) };
		end);
end
status_command("visitors");
status_command("device-ban");

-- A paid tool a room manager may use, or the reason why not.
local function managed_tool(feature, from, values)
	local room, room_jid = room_of(values);
	if not room then return nil, nil, "item-not-found", "room_not_found"; end
	if not enabled(room_jid, feature) then return nil, nil, "not-allowed", "not_purchased"; end
	if not can_manage(room, from) then return nil, nil, "forbidden", "manager_required"; end
	return room, room_jid;
end

command("talk24-room-visitors/list", { room_jid_field, { name = "limit", type = "text-single" } },
	{ { name = "visitors", type = "list-multi" } }, nil,
	function(from, values)
		local room, room_jid, condition, text = managed_tool("visitors", from, values);
		if not room then return nil, condition, text; end
		local list, week_ago = {}, os.time() - 7 * 24 * 3600;
		for bare, v in pairs(per_room(visitors, room_jid)) do
			local recent = 0;
			for _, at in ipairs(v.visits) do if at >= week_ago then recent = recent + 1; end end
			list[#list + 1] = { v.last_seen, table.concat({ bare, v.nick, v.device, tostring(v.last_seen), tostring(recent) }, "|") };
		end
		table.sort(list, function(a, b) return a[1] > b[1]; end);
		local out = {};
		for i = 1, math.min(#list, tonumber(values.limit) or 50) do out[i] = list[i][2]; end
		return { visitors = out };
	end);

command("talk24-room-device-ban/list", { room_jid_field }, { { name = "bans", type = "list-multi" } }, nil,
	function(from, values)
		local room, room_jid, condition, text = managed_tool("device-ban", from, values);
		if not room then return nil, condition, text; end
		local out = {};
		for device, ban in pairs(per_room(bans, room_jid)) do
			out[#out + 1] = table.concat({ tostring(ban.id), device, ban.reason, "", ban.actor,
				tostring(ban.created), ban.target_jid, ban.target_nick }, "|");
		end
		table.sort(out);
		return { bans = out };
	end);

command("talk24-room-device-ban/add",
	{ room_jid_field, { name = "device_id", type = "text-single" }, { name = "target_jid", type = "text-single" },
		{ name = "target_nick", type = "text-single" }, { name = "reason", type = "text-single" } },
	{ { name = "status", type = "text-single" } }, nil,
	function(from, values)
		local room, room_jid, condition, text = managed_tool("device-ban", from, values);
		if not room then return nil, condition, text; end
		local device = (values.device_id or ""):lower();
		if device == "" then return nil, "bad-request", "device_id_required"; end
		per_room(bans, room_jid)[device] = { id = next_ban_id, reason = values.reason or "", actor = from,
			created = os.time(), target_jid = values.target_jid or "", target_nick = values.target_nick or "" };
		next_ban_id = next_ban_id + 1;
		record(room_jid, "device_banned", from, values.target_jid or device, "", device, values.reason);
		-- Occupants joined from the banned device leave the room now.
		for _, occupant in room:each_occupant() do
			for real_jid in occupant:each_session() do
				if device_of(real_jid) == device then
					room:set_role(true, occupant.nick, "none", "device banned");
					break;
				end
			end
		end
		return { status = "ok" };
	end);

command("talk24-room-device-ban/remove", { room_jid_field, { name = "device_id", type = "text-single" } },
	{ { name = "status", type = "text-single" } }, nil,
	function(from, values)
		local room, room_jid, condition, text = managed_tool("device-ban", from, values);
		if not room then return nil, condition, text; end
		local device = (values.device_id or ""):lower();
		if not per_room(bans, room_jid)[device] then return nil, "item-not-found", "no_such_ban"; end
		per_room(bans, room_jid)[device] = nil;
		record(room_jid, "device_unbanned", from, device, device, "", "");
		return { status = "ok" };
	end);

command("talk24-room-test/grant", { room_jid_field, { name = "feature", type = "text-single" } },
	{ { name = "status", type = "text-single" } }, "admin",
	function(_, values)
		local room, room_jid = room_of(values);
		if not room then return nil, "item-not-found", "room_not_found"; end
		local feature = values.feature or "";
		if feature ~= "audit" and feature ~= "visitors" and feature ~= "device-ban" then
			return nil, "bad-request", "unknown_feature";
		end
		per_room(granted, room_jid)[feature] = true;
		record(room_jid, "enabled", "", room_jid, "", feature, "");
		return { status = "ok" };
	end);

-- What happens in the rooms of the MUC component. The component starts after this host, so its
-- events are hooked once it is active (hooked earlier, they would land on the global events).
local function hook_muc_events()
	local muc_context = module:context(muc_host);

	muc_context:hook("muc-occupant-pre-join", function(event)
		local room, stanza = event.room, event.stanza;
		local device = device_of(stanza.attr.from);
		if device ~= "" and bans[room.jid] and bans[room.jid][device] then
			event.origin.send(st.error_reply(stanza, "auth", "forbidden", "device_banned", room.jid));
			return true;
		end
	end, 5);

	muc_context:hook("muc-occupant-joined", function(event)
		local room, stanza = event.room, event.stanza;
		local bare = jid_bare(stanza.attr.from);
		local v = per_room(visitors, room.jid)[bare];
		if not v then
			v = { visits = {} };
			visitors[room.jid][bare] = v;
		end
		v.nick, v.device, v.last_seen = select(3, jid_split(event.nick)) or "", device_of(stanza.attr.from), os.time();
		v.visits[#v.visits + 1] = v.last_seen;
	end);

	muc_context:hook("muc-set-affiliation", function(event)
		local actor = type(event.actor) == "string" and jid_bare(event.actor) or "";
		record(event.room.jid, "affiliation_changed", actor, event.jid, event.previous_affiliation, event.affiliation, event.reason);
	end);

	-- A role change an occupant makes (prosody 0.12 gives a kick's role "none" as nil). The hook
	-- runs before prosody checks the actor's rights, so it asks prosody's check (may_set_role,
	-- which fires this hook again: checking skips that) and records only what is allowed.
	local checking = false;
	muc_context:hook("muc-pre-set-role", function(event)
		local occupant = event.occupant;
		if checking or not occupant or event.role == occupant.role then return; end
		checking = true;
		local allowed = event.room:may_set_role(event.actor, occupant, event.role);
		checking = false;
		if allowed then
			local actor = type(event.actor) == "string" and jid_bare(event.actor) or "";
			record(event.room.jid, event.role and "role_changed" or "participant_kicked", actor, occupant.bare_jid,
				occupant.role, event.role or "none", "");
		end
	end);

	muc_context:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function(event)
		local stanza = event.stanza;
		local room = get_room(stanza.attr.to);
		if not room or room._data.destroyed or stanza.tags[1].attr.node then return; end
		local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
		for nick in room:each_occupant() do
			reply:tag("item", { jid = nick, name = select(3, jid_split(nick)) }):up();
		end
		event.origin.send(reply);
		return true;
	end, 10);

	muc_context:hook("muc-room-created", function(event)
		-- A room the store stand-in makes (mod_muc.create_room) comes with no stanza.
		record(event.room.jid, "room_created", event.stanza and jid_bare(event.stanza.attr.from) or "", event.room.jid, "", "", "");
	end);

	muc_context:hook("muc-room-destroyed", function(event)
		local room_jid = event.room.jid;
		granted[room_jid], visitors[room_jid], bans[room_jid], profiles[room_jid], primary_owner[room_jid] = nil, nil, nil, nil, nil;
		audit[room_jid] = nil;
	end);
end

if prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc then
	hook_muc_events();
else
	module:hook_global("host-activated", function(host)
		if host == muc_host then hook_muc_events(); end
	end);
end
