-- mod_talk24_calls: a plain stand-in for the product's voice-call service, for local tests only.
-- It keeps each 1:1 call's state in memory (lost when prosody stops) and answers with the fields the
-- app's VoiceCallFormParser reads. The media server is not part of it: livekit_url is the option
-- talk24_livekit_url, and token is a JWT (HS256, secret made at load) naming the participant in
-- "sub" and the call's room in "video.room", which is what the app's LiveKit stand-in
-- (stubs/livekit) reads. Call signals between the two apps travel as ordinary chat messages and
-- do not pass through here.
--
-- XEP-0050 on the host JID (first step: a form with the request field; second step: the call):
--   talk24-voice-call/start    target_jid  -> a pending call from the caller to a local user
--   talk24-voice-call/accept   call_id     -> callee only, pending -> accepted
--   talk24-voice-call/decline  call_id     -> callee only, pending -> declined
--   talk24-voice-call/end      call_id     -> either side, pending or accepted -> ended
--   talk24-voice-call/status   call_id     -> the call as it stands, for either side
-- Result fields: call_id, status, caller, callee, room, livekit_url, token, created_at,
-- accepted_at, ended_at, ended_by (times in epoch seconds, 0 when not reached).

local dataforms = require "util.dataforms";
local jid = require "util.jid";
local jwt = require "util.jwt";
local uuid = require "util.uuid";
local random = require "util.random";
local usermanager = require "core.usermanager";

module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;

local host = module.host;
local livekit_url = module:get_option_string("talk24_livekit_url", "wss://livekit." .. host);
local token_secret = random.bytes(32);

-- call id -> { id, caller, callee, status, room, created_at, accepted_at, ended_at, ended_by }
local calls = {};

local call_fields = {
	"call_id", "status", "caller", "callee", "room", "livekit_url", "token",
	"created_at", "accepted_at", "ended_at", "ended_by",
};
local result_layout = { title = "Voice call" };
for _, name in ipairs(call_fields) do
	result_layout[#result_layout + 1] = { name = name, type = "text-single" };
end
local result_form = dataforms.new(result_layout);

local function request_form(field, label)
	return dataforms.new {
		title = "Voice call";
		{ name = field, type = "text-single", label = label, required = true };
	};
end

local util = module:require "talk24_util";
local fail = util.command_error;

local function token_for(call, participant)
	return jwt.sign(token_secret, {
		iss = "talk24-calls";
		sub = participant;
		iat = os.time();
		exp = os.time() + 3600;
		video = { room = call.room, roomJoin = true };
	});
end

local function answer(call, requester)
	local live = call.status == "pending" or call.status == "accepted";
	return { status = "completed", result = { layout = result_form, values = {
		call_id = call.id;
		status = call.status;
		caller = call.caller;
		callee = call.callee;
		room = call.room;
		livekit_url = live and livekit_url or "";
		token = live and token_for(call, requester) or "";
		created_at = tostring(call.created_at);
		accepted_at = tostring(call.accepted_at);
		ended_at = tostring(call.ended_at);
		ended_by = call.ended_by or "";
	} } };
end

-- Wraps a step that acts on the request field's value: the first step asks for it.
local function command(field, label, act)
	local layout = request_form(field, label);
	return function(_, data, state)
		local step, next_state = util.form_step(layout, data, state);
		if step then return step, next_state; end
		if not data.form then return fail("bad-request", "A form is required"); end
		local fields = layout:data(data.form);
		local value = fields[field] and fields[field]:match("^%s*(.-)%s*$") or "";
		if value == "" then return fail("bad-request", field .. " is required"); end
		return act(jid.bare(data.from), value);
	end
end

-- Wraps a step on an existing call that the requester takes part in.
local function on_call(act)
	return command("call_id", "Call id", function(requester, call_id)
		local call = calls[call_id];
		if not call then return fail("item-not-found", "No such call"); end
		if requester ~= call.caller and requester ~= call.callee then
			return fail("forbidden", "Not a participant of this call");
		end
		return act(requester, call);
	end);
end

local function finish(call, status, requester)
	call.status = status;
	call.ended_at = os.time();
	call.ended_by = requester;
	module:log("info", "Call %s %s by %s", call.id, status, requester);
end

local start = command("target_jid", "Callee", function(caller, target)
	local callee = jid.bare(target);
	local node, callee_host = jid.split(callee);
	if not node or callee_host ~= host or not usermanager.user_exists(node, host) then
		return fail("item-not-found", "No such user");
	end
	if callee == caller then return fail("not-acceptable", "Cannot call yourself"); end
	local id = uuid.generate();
	local call = {
		id = id, caller = caller, callee = callee, status = "pending", room = "call-" .. id,
		created_at = os.time(), accepted_at = 0, ended_at = 0,
	};
	calls[id] = call;
	module:log("info", "Call %s from %s to %s", id, caller, callee);
	return answer(call, caller);
end);

local accept = on_call(function(requester, call)
	if requester ~= call.callee then return fail("forbidden", "Only the callee accepts"); end
	if call.status ~= "pending" then return fail("not-allowed", "Call is " .. call.status); end
	call.status = "accepted";
	call.accepted_at = os.time();
	return answer(call, requester);
end);

local decline = on_call(function(requester, call)
	if requester ~= call.callee then return fail("forbidden", "Only the callee declines"); end
	if call.status == "pending" then finish(call, "declined", requester); end
	return answer(call, requester);
end);

local end_call = on_call(function(requester, call)
	if call.status == "pending" or call.status == "accepted" then finish(call, "ended", requester); end
	return answer(call, requester);
end);

local status = on_call(function(requester, call)
	return answer(call, requester);
end);

module:provides("adhoc", adhoc_new("Start voice call", "talk24-voice-call/start", start, "local_user"));
module:provides("adhoc", adhoc_new("Accept voice call", "talk24-voice-call/accept", accept, "local_user"));
module:provides("adhoc", adhoc_new("Decline voice call", "talk24-voice-call/decline", decline, "local_user"));
module:provides("adhoc", adhoc_new("End voice call", "talk24-voice-call/end", end_call, "local_user"));
module:provides("adhoc", adhoc_new("Voice call status", "talk24-voice-call/status", status, "local_user"));
