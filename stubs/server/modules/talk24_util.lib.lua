-- talk24_util: the helpers the mod_talk24_* stand-ins share (for local tests only); each module
-- loads it with module:require "talk24_util".

local json = require "util.json";

local util = {};

-- The text without leading and trailing white space; nil gives "".
function util.trim(s)
	return (tostring(s or ""):gsub("^%s+", ""):gsub("%s+$", ""));
end

-- An HTTP answer with a JSON body.
function util.json_reply(event, status, body)
	event.response.status_code = status;
	event.response.headers.content_type = "application/json";
	return json.encode(body);
end

-- An HTTP error answer in the platform's form: { ok = false, code = code }.
function util.json_fail(event, status, code)
	return util.json_reply(event, status, { ok = false, code = code });
end

-- The request's JSON object, or nil when the body is empty or not an object.
function util.read_json(event)
	local body = event.request.body;
	if not body or body == "" then return nil; end
	local data = json.decode(body);
	if type(data) ~= "table" then return nil; end
	return data;
end

-- An ad-hoc command's error answer (XEP-0050), "cancel" unless another type is given.
function util.command_error(condition, text, error_type)
	return { status = "error", error = { type = error_type or "cancel", condition = condition, text = text } };
end

-- The first steps of a command with a form (XEP-0050): without a form yet, the form to fill
-- (first, else layout); on cancel, the end. Gives nothing once a form is submitted, so the caller
-- goes on with data.form: local step, next_state = util.form_step(...); if step then return step, next_state; end
function util.form_step(layout, data, state, first)
	if not (state or data.form) then
		return { status = "executing", actions = { "complete", default = "complete" }, form = first or layout }, "executing";
	end
	if data.action == "cancel" then return { status = "canceled" }; end
end

-- The permission of user commands: they run for anyone signed in here but are not listed in
-- disco, since the app reads a listed talk24-store/* command beyond its allow list, or a listed
-- room-audit command, as admin rights. (mod_adhoc lists a command only for the permissions it
-- knows, and refuses only those.)
util.UNLISTED = "unlisted";

-- An unexpired store subscription of [type] in mod_talk24_store's shared wallets (per bare JID):
-- the buyer's bare JID and the subscription, or nil. A nil payload or buyer matches any.
function util.subscription(wallets, type, payload, buyer)
	local now = os.time();
	for bare, w in pairs(wallets) do
		for _, s in ipairs(w.subscriptions) do
			if s.type == type and s.expires_at > now and (payload == nil or s.payload == payload)
				and (buyer == nil or bare == buyer) then
				return bare, s;
			end
		end
	end
end

return util;
