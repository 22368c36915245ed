-- mod_talk24_standin: a plain stand-in for the product's own server, for local tests only.
-- It answers the few HTTP routes and the ad-hoc command that the app calls on its platform, with
-- accounts in this prosody and everything else in memory (lost when prosody stops). It does not
-- try to behave like the real service beyond what the app reads from the answers.
--
-- HTTP (https on port 443; http_default_host sends every host name the app uses here):
--   POST /api/account/register         creates the account with usermanager
--   POST /api/account/forgot-password  ok when the user exists and has a recovery e-mail
--   POST /api/android/push/register    remembers the push token of a JID
--   GET  /api/android/push/token?jid=  (tests only) the token last registered for a JID
--   GET  /api/android/release          the release notice last PUT, else no update and no notices
--   PUT  /api/android/release          (tests only) sets the notice GET answers
-- XEP-0050 on the host JID:
--   talk24-anon/profile-set            form to store the profile fields of the calling user

local json = require "util.json";
local array = require "util.array";
local dataforms = require "util.dataforms";
local jid_bare = require "util.jid".bare;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local usermanager = require "core.usermanager";

module:depends("http");
module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;
local util = module:require "talk24_util";

local host = module.host;

-- Per bare JID: the profile fields from register and profile-set (shared: mod_talk24_services
-- reads them).
local profiles = module:shared("profiles");
-- Per JID as the app sends it: the last push token.
local push_tokens = {};

local profile_fields = {
	"gender", "birth_year", "birth_month", "birth_day", "language", "interests",
	"recovery_email", "nickname", "bio", "default_muc_nickname",
};

local function profile_of(bare)
	local profile = profiles[bare];
	if not profile then
		profile = {};
		profiles[bare] = profile;
	end
	return profile;
end

local trim = util.trim;

-- Same rule as the app: one alphanumeric character, or 3 to 32 characters from [a-z0-9._-]
-- that start and end alphanumeric.
local function valid_username(name)
	if #name == 1 then return name:match("^[a-z0-9]$") ~= nil; end
	if #name < 3 or #name > 32 then return false; end
	return name:match("^[a-z0-9][a-z0-9._%-]*[a-z0-9]$") ~= nil;
end

local function valid_email(email)
	return email:match("^[^@%s]+@[^@%s]+%.[^@%s.]+$") ~= nil;
end

local reply = util.json_reply;

local fail = util.json_fail;

local read_json = util.read_json;

local function handle_register(event)
	local data = read_json(event);
	if not data then return fail(event, 400, "invalid_request"); end
	local username = nodeprep(trim(data.username):lower());
	if not username or not valid_username(username) then
		return fail(event, 400, "invalid_username");
	end
	local password = data.password;
	if type(password) ~= "string" or #password < 8 then
		return fail(event, 400, "weak_password");
	end
	if data.termsAccepted ~= true then
		return fail(event, 400, "terms_required");
	end
	local recovery_email = trim(data.recoveryEmail);
	if recovery_email ~= "" and not valid_email(recovery_email) then
		return fail(event, 400, "invalid_recovery_email");
	end
	if usermanager.user_exists(username, host) then
		return fail(event, 409, "conflict");
	end
	local ok, err = usermanager.create_user(username, password, host);
	if not ok then
		module:log("warn", "Could not create %s@%s: %s", username, host, tostring(err));
		return fail(event, 500, "internal_error");
	end
	module:log("info", "Registered %s@%s over HTTP", username, host);
	local profile = profile_of(username .. "@" .. host);
	profile.nickname = type(data.displayName) == "string" and data.displayName or nil;
	profile.gender = type(data.gender) == "string" and data.gender or nil;
	profile.birth_day = data.birthDay and tostring(data.birthDay) or nil;
	profile.birth_month = data.birthMonth and tostring(data.birthMonth) or nil;
	profile.birth_year = data.birthYear and tostring(data.birthYear) or nil;
	profile.language = type(data.language) == "string" and data.language or nil;
	if type(data.interests) == "table" then
		local interests = {};
		for _, interest in ipairs(data.interests) do interests[#interests + 1] = tostring(interest); end
		profile.interests = interests;
	end
	profile.recovery_email = recovery_email ~= "" and recovery_email or nil;
	return reply(event, 200, { ok = true });
end

local function handle_forgot_password(event)
	local data = read_json(event);
	if not data then return fail(event, 400, "invalid_request"); end
	local username = nodeprep(trim(data.username):lower());
	if not username or username == "" then
		return fail(event, 400, "invalid_username");
	end
	if not usermanager.user_exists(username, host) then
		return fail(event, 404, "not_found");
	end
	local profile = profiles[username .. "@" .. host];
	if not profile or not profile.recovery_email then
		return fail(event, 400, "recovery_email_missing");
	end
	-- A stand-in sends no mail; it logs where the reset would go.
	module:log("info", "Password reset for %s@%s would be sent to %s", username, host, profile.recovery_email);
	return reply(event, 200, { ok = true });
end

local function handle_push_register(event)
	local data = read_json(event);
	if not data then return fail(event, 400, "invalid_request"); end
	local token = trim(data.token);
	if token == "" then return fail(event, 400, "token_missing"); end
	local owner = trim(data.jid);
	local node = nodeprep(owner:match("^([^@]+)@") or owner);
	if not node or not usermanager.test_password(node, host, tostring(data.password or "")) then
		return fail(event, 401, "not_authorized");
	end
	push_tokens[owner] = token;
	module:log("info", "Push token stored for %q", owner);
	return reply(event, 200, { ok = true });
end

-- Test-only: the token last registered for ?jid=.
local function handle_push_token(event)
	local owner = trim(event.request.url.query and event.request.url.query:match("jid=([^&]*)") or ""):gsub("%%40", "@");
	return reply(event, 200, { token = push_tokens[owner] or json.null });
end

-- What GET /android/release answers; only a test's own PUT sets it.
local release_answer = { update = json.null, notices = array() };

local function handle_release(event)
	return reply(event, 200, release_answer);
end

local function handle_release_set(event)
	local data = read_json(event);
	if not data then return fail(event, 400, "invalid_request"); end
	release_answer = { update = data.update or json.null, notices = array(data.notices or {}) };
	return reply(event, 200, { ok = true });
end

module:provides("http", {
	default_path = "/api";
	route = {
		["POST /account/register"] = handle_register;
		["POST /account/forgot-password"] = handle_forgot_password;
		["POST /android/push/register"] = handle_push_register;
		["GET /android/push/token"] = handle_push_token;
		["GET /android/release"] = handle_release;
		["PUT /android/release"] = handle_release_set;
	};
});

local profile_form = dataforms.new {
	title = "Profile";
	instructions = "Profile fields kept by the server";
	{ name = "gender", type = "text-single", label = "Gender" };
	{ name = "birth_year", type = "text-single", label = "Birth year" };
	{ name = "birth_month", type = "text-single", label = "Birth month" };
	{ name = "birth_day", type = "text-single", label = "Birth day" };
	{ name = "language", type = "text-single", label = "Language" };
	{ name = "interests", type = "list-multi", label = "Interests" };
	{ name = "recovery_email", type = "text-single", label = "Recovery e-mail" };
	{ name = "nickname", type = "text-single", label = "Nickname" };
	{ name = "bio", type = "text-single", label = "Bio" };
	{ name = "default_muc_nickname", type = "text-single", label = "Default room nickname" };
};

local result_form = dataforms.new {
	title = "Profile";
	{ name = "status", type = "text-single", label = "Status" };
	{ name = "gender", type = "text-single" };
	{ name = "birth_year", type = "text-single" };
	{ name = "birth_month", type = "text-single" };
	{ name = "birth_day", type = "text-single" };
	{ name = "language", type = "text-single" };
	{ name = "interests", type = "list-multi" };
	{ name = "recovery_email", type = "text-single" };
	{ name = "nickname", type = "text-single" };
	{ name = "bio", type = "text-single" };
	{ name = "default_muc_nickname", type = "text-single" };
};

local function profile_set_handler(_, data, state)
	local bare = jid_bare(data.from);
	-- First step: the form, filled with what is stored for this user.
	local first = not (state or data.form) and { layout = profile_form, values = profile_of(bare) } or nil;
	local step, next_state = util.form_step(profile_form, data, state, first);
	if step then return step, next_state; end
	if not data.form then
		return { status = "error", error = { type = "modify", condition = "bad-request", text = "A form is required" } };
	end
	local fields, errors = profile_form:data(data.form);
	if errors then
		local messages = {};
		for name, err in pairs(errors) do messages[#messages + 1] = name .. ": " .. tostring(err); end
		return { status = "error", error = { type = "modify", condition = "bad-request", text = table.concat(messages, "; ") } };
	end
	local recovery_email = fields.recovery_email and trim(fields.recovery_email);
	if recovery_email and recovery_email ~= "" and not valid_email(recovery_email) then
		return { status = "error", error = { type = "modify", condition = "not-acceptable", text = "invalid_recovery_email" } };
	end
	local profile = profile_of(bare);
	for _, name in ipairs(profile_fields) do
		local value = fields[name];
		if value ~= nil then
			if name == "recovery_email" then value = recovery_email; end
			if value == "" then value = nil; end
			profile[name] = value;
		end
	end
	module:log("info", "Profile stored for %s", bare);
	local values = { status = "ok" };
	for _, name in ipairs(profile_fields) do values[name] = profile[name]; end
	return { status = "completed", result = { layout = result_form, values = values } };
end

module:provides("adhoc", adhoc_new("Set profile", "talk24-anon/profile-set", profile_set_handler, "local_user"));
