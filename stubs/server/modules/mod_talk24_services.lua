-- mod_talk24_services: a plain stand-in for the product's anonymous random chat, e-mail and MIX channels, for local tests
-- only. Sessions, queues and daily counts live in memory (lost when prosody stops); the profile
-- fields come from mod_talk24_standin's shared profile table. It does not try to behave like the
-- real service beyond what the app reads from the answers (ui/anonymous/AnonymousParsers.kt).
--
-- XEP-0050 on the host JID (talk24-anon/profile-set stays in mod_talk24_standin):
--   talk24-anon/available  form: language, target_gender, min_age, max_age, match_interests,
--                          device_id; counts one attempt of the day and pairs the caller with
--                          another waiting user of this server, or queues the caller
--   talk24-anon/send       form: session_id, kind (text, image, video, audio), body (text or URL)
--   talk24-anon/leave      leaves the queue or ends the caller's session for both sides
--   talk24-anon/status     the caller's state; messages as "id|me-or-peer|kind|ms|base64 body"
--
-- Gates: the paid filters (can_* true) only while the caller's anonymous_chat subscription from
-- the store lasts (mod_talk24_store), talk24_anon_daily_limit attempts a day (default 5), and a
-- profile with gender, birth date and interests. Two waiting users are paired only when each
-- one's filters (target gender, age range, interests shared) accept the other's profile.

local dataforms = require "util.dataforms";
local jid_bare = require "util.jid".bare;
local base64 = require "util.encodings".base64;
local uuid = require "util.uuid".generate;
local time_now = require "util.time".now;

module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;

local daily_limit = module:get_option_number("talk24_anon_daily_limit", 5);
local message_max, max_images, max_videos, max_audios = 1600, 5, 2, 0;

-- mod_talk24_standin's profiles (per bare JID), shared so the gate reads what profile-set stored.
local profiles = module:shared("talk24_standin/profiles");

-- mod_talk24_store's wallets, shared so what a user bought there takes effect here.
local wallets = module:shared("talk24_store/wallets");
local util = module:require "talk24_util";

local waiting = {};   -- bare JID -> the filters it waits with, while queued
local current = {};   -- bare JID -> session table
local used = {};      -- bare JID -> { day = "YYYY-MM-DD", count = n }
local next_message_id = 0;

local function today() return os.date("!%Y-%m-%d"); end

local function used_today(bare)
	local u = used[bare];
	if not u or u.day ~= today() then return 0; end
	return u.count;
end

local function missing_profile(bare)
	local p = profiles[bare] or {};
	local interests = p.interests;
	return {
		gender = p.gender ~= "male" and p.gender ~= "female";
		birth_date = not (tonumber(p.birth_year) and tonumber(p.birth_month) and tonumber(p.birth_day));
		interests = type(interests) ~= "table" or #interests == 0;
	};
end

local function has_filters(bare) return util.subscription(wallets, "anonymous_chat", nil, bare) ~= nil; end

-- The filters the app sent, for a caller who bought them; none for another.
local function filters_of(bare, fields)
	if not has_filters(bare) then return {}; end
	local interests = {};
	for _, interest in ipairs(fields.match_interests or {}) do interests[interest] = true; end
	return { gender = fields.target_gender, min_age = tonumber(fields.min_age), max_age = tonumber(fields.max_age),
		interests = next(interests) and interests };
end

local function age_of(p)
	local y, m, d = tonumber(p.birth_year), tonumber(p.birth_month), tonumber(p.birth_day);
	if not (y and m and d) then return nil; end
	local now = os.date("!*t");
	return now.year - y - ((now.month < m or (now.month == m and now.day < d)) and 1 or 0);
end

-- Whether filters f accept the user whose profile is p.
local function accepts(f, p)
	if f.gender and f.gender ~= "" and f.gender ~= "any" and p.gender ~= f.gender then return false; end
	local age, min_age, max_age = age_of(p), f.min_age or 0, f.max_age or 0;
	if (min_age > 0 or max_age > 0) and not age then return false; end
	if (min_age > 0 and age < min_age) or (max_age > 0 and age > max_age) then return false; end
	if not f.interests then return true; end
	for _, interest in ipairs(type(p.interests) == "table" and p.interests or {}) do
		if f.interests[interest] then return true; end
	end
	return false;
end

local function live_session(bare)
	local s = current[bare];
	if s and not s.ended then return s; end
end

local status_layout = dataforms.new {
	title = "Anonymous chat";
	{ name = "result", type = "text-single" };
	{ name = "error_code", type = "text-single" };
	{ name = "error_message", type = "text-single" };
	{ name = "service_enabled", type = "text-single" };
	{ name = "profile_complete", type = "text-single" };
	{ name = "missing_gender", type = "text-single" };
	{ name = "missing_birth_date", type = "text-single" };
	{ name = "missing_interests", type = "text-single" };
	{ name = "matched", type = "text-single" };
	{ name = "waiting", type = "text-single" };
	{ name = "session_id", type = "text-single" };
	{ name = "remaining", type = "text-single" };
	{ name = "daily_limit", type = "text-single" };
	{ name = "can_gender_filter", type = "text-single" };
	{ name = "can_age_filter", type = "text-single" };
	{ name = "can_interest_match", type = "text-single" };
	{ name = "can_style_pack", type = "text-single" };
	{ name = "max_images", type = "text-single" };
	{ name = "max_videos", type = "text-single" };
	{ name = "max_audios", type = "text-single" };
	{ name = "message_max", type = "text-single" };
	{ name = "active_target_gender", type = "text-single" };
	{ name = "profile_gender", type = "text-single" };
	{ name = "profile_birth_year", type = "text-single" };
	{ name = "profile_birth_month", type = "text-single" };
	{ name = "profile_birth_day", type = "text-single" };
	{ name = "profile_interests", type = "list-multi" };
	{ name = "profile_recovery_email", type = "text-single" };
	{ name = "messages", type = "list-multi" };
};

-- The caller's whole state, plus result/error_code.
local function status_of(bare, error_code)
	local p = profiles[bare] or {};
	local missing = missing_profile(bare);
	local s = live_session(bare);
	local paid = tostring(has_filters(bare));
	local lines = {};
	if s then
		for _, m in ipairs(s.messages) do
			lines[#lines + 1] = table.concat({ m.id, m.from == bare and "me" or "peer", m.kind, tostring(m.ts), base64.encode(m.body) }, "|");
		end
	end
	return {
		layout = status_layout;
		values = {
			result = error_code and "error" or "ok";
			error_code = error_code or "";
			service_enabled = "true";
			profile_complete = tostring(not (missing.gender or missing.birth_date or missing.interests));
			missing_gender = tostring(missing.gender);
			missing_birth_date = tostring(missing.birth_date);
			missing_interests = tostring(missing.interests);
			matched = tostring(s ~= nil);
			waiting = tostring(waiting[bare] ~= nil);
			session_id = s and s.id or "";
			remaining = tostring(math.max(0, daily_limit - used_today(bare)));
			daily_limit = tostring(daily_limit);
			can_gender_filter = paid; can_age_filter = paid; can_interest_match = paid; can_style_pack = paid;
			max_images = tostring(max_images); max_videos = tostring(max_videos);
			max_audios = tostring(max_audios); message_max = tostring(message_max);
			active_target_gender = "any";
			profile_gender = p.gender; profile_birth_year = p.birth_year;
			profile_birth_month = p.birth_month; profile_birth_day = p.birth_day;
			profile_interests = type(p.interests) == "table" and p.interests or {};
			profile_recovery_email = p.recovery_email;
			messages = lines;
		};
	};
end

local function completed(bare, error_code)
	return { status = "completed", result = status_of(bare, error_code) };
end

-- A command with a form: first step hands out the form, second step runs fn(bare, fields).
local function with_form(layout, fn)
	return function(_, data, state)
		local bare = jid_bare(data.from);
		local step, next_state = util.form_step(layout, data, state);
		if step then return step, next_state; end
		local fields = data.form and layout:data(data.form) or {};
		return fn(bare, fields);
	end
end

local available_layout = dataforms.new {
	title = "Look for a partner";
	{ name = "language", type = "text-single" };
	{ name = "target_gender", type = "text-single" };
	{ name = "min_age", type = "text-single" };
	{ name = "max_age", type = "text-single" };
	{ name = "match_interests", type = "list-multi" };
	{ name = "device_id", type = "text-single" };
};

local function available(bare, fields)
	if live_session(bare) or waiting[bare] then return completed(bare); end
	local missing = missing_profile(bare);
	if missing.gender or missing.birth_date or missing.interests then
		return completed(bare, "profile_required");
	end
	if used_today(bare) >= daily_limit then return completed(bare, "daily_limit"); end
	used[bare] = { day = today(), count = used_today(bare) + 1 };
	current[bare] = nil;
	local mine, partner = filters_of(bare, fields);
	for other, theirs in pairs(waiting) do
		if accepts(mine, profiles[other] or {}) and accepts(theirs, profiles[bare]) then partner = other; break; end
	end
	if partner then
		waiting[partner] = nil;
		local s = { id = uuid(), users = { [bare] = true, [partner] = true }, messages = {} };
		current[bare], current[partner] = s, s;
		module:log("info", "Anonymous session %s pairs %s and %s", s.id, bare, partner);
	else
		waiting[bare] = mine;
		module:log("info", "%s waits for an anonymous partner", bare);
	end
	return completed(bare);
end

local send_layout = dataforms.new {
	title = "Send";
	{ name = "session_id", type = "text-single" };
	{ name = "kind", type = "text-single" };
	{ name = "body", type = "text-single" };
};

local kind_limit = { image = max_images, video = max_videos, audio = max_audios };

local function send(bare, fields)
	local s = live_session(bare);
	if not s or s.id ~= fields.session_id then return completed(bare, "no_active_session"); end
	local kind, body = fields.kind or "text", fields.body or "";
	if body == "" then return completed(bare, "empty_message"); end
	if kind == "text" then
		if utf8.len(body) > message_max then return completed(bare, "message_too_long"); end
	elseif kind_limit[kind] then
		local mine = 0;
		for _, m in ipairs(s.messages) do
			if m.from == bare and m.kind == kind then mine = mine + 1; end
		end
		-- 0 means no limit, as in the app.
		if kind_limit[kind] > 0 and mine >= kind_limit[kind] then
			return completed(bare, kind .. "_limit");
		end
	else
		return completed(bare, "unsupported_message_type");
	end
	next_message_id = next_message_id + 1;
	s.messages[#s.messages + 1] = { id = tostring(next_message_id), from = bare, kind = kind, body = body, ts = math.floor(time_now() * 1000) };
	return completed(bare);
end

local function leave(_, data)
	local bare = jid_bare(data.from);
	waiting[bare] = nil;
	local s = current[bare];
	if s then
		s.ended = true;
		for user in pairs(s.users) do current[user] = nil; end
		module:log("info", "Anonymous session %s ended by %s", s.id, bare);
	end
	return completed(bare);
end

local function status(_, data)
	return completed(jid_bare(data.from));
end

module:provides("adhoc", adhoc_new("Anonymous chat: available", "talk24-anon/available", with_form(available_layout, available), "local_user"));
module:provides("adhoc", adhoc_new("Anonymous chat: send", "talk24-anon/send", with_form(send_layout, send), "local_user"));
module:provides("adhoc", adhoc_new("Anonymous chat: leave", "talk24-anon/leave", leave, "local_user"));
module:provides("adhoc", adhoc_new("Anonymous chat: status", "talk24-anon/status", status, "local_user"));

-------------------------------------------------------------------------------------------------
-- E-mail: the entitlement, the activation API and a small JMAP server (RFC 8620/8621) with one
-- mail store per local user. A message submitted to another local address lands in its inbox.
--
-- XEP-0050 on the host JID:
--   talk24-store/mail-status   enabled/status/expires_at of the caller's mail; not entitled
--                              unless the caller bought email_monthly in the store
--                              (mod_talk24_store) or talk24-test/mail-grant granted it
--   talk24-test/mail-grant     admin only (tests): form field jid, grants mail to that user
-- HTTP (http_default_host sends every host name here):
--   POST /api/account/activate-mail   {username, password}; ok only with the entitlement
--   GET  /jmap/session                the JMAP session (HTTP Basic with the XMPP credentials)
--   POST /jmap                        Mailbox/get/set, Email/query/get/set, Identity/get/set,
--                                     EmailSubmission/set
--   POST /jmap/upload/<accountId>/    stores a blob
-------------------------------------------------------------------------------------------------

local json = require "util.json";
local array = require "util.array";
local usermanager = require "core.usermanager";
local jid_split = require "util.jid".split;

module:depends("http");

local host = module.host;
local mail_base = "https://mail.chat-service.example";
local mail_granted = {};  -- bare JID -> expiry (seconds) granted by a test
local mail_stores = {};   -- bare JID -> { mailboxes, emails, identities, blobs }
local next_mail_id = 0;

local function new_id(prefix)
	next_mail_id = next_mail_id + 1;
	return prefix .. next_mail_id;
end

-- The end (seconds) of the caller's mail: a test grant's or the store subscription's.
local function mail_expiry(bare)
	local _, sub = util.subscription(wallets, "email_monthly", nil, bare);
	return math.max(mail_granted[bare] or 0, sub and sub.expires_at or 0);
end

local function mail_entitled(bare)
	return mail_expiry(bare) > os.time();
end

local mail_status_layout = dataforms.new {
	title = "Mail";
	{ name = "enabled", type = "text-single" };
	{ name = "status", type = "text-single" };
	{ name = "expires_at", type = "text-single" };
};

module:provides("adhoc", adhoc_new("Mail status", "talk24-store/mail-status", function(_, data)
	local bare = jid_bare(data.from);
	local entitled = mail_entitled(bare);
	return { status = "completed", result = { layout = mail_status_layout, values = {
		enabled = tostring(entitled);
		status = entitled and "active" or "inactive";
		expires_at = tostring(entitled and mail_expiry(bare) * 1000 or 0);
	} } };
end, "local_user"));

local grant_layout = dataforms.new {
	title = "Grant mail (tests)";
	{ name = "jid", type = "jid-single", required = true };
};

module:provides("adhoc", adhoc_new("Grant mail (tests)", "talk24-test/mail-grant", with_form(grant_layout, function(_, fields)
	mail_granted[jid_bare(fields.jid)] = os.time() + 30 * 86400;
	module:log("info", "Mail granted to %s", fields.jid);
	return { status = "completed", info = "granted" };
end), "admin"));

-- The local user an address names, if it exists and the password is right.
local function check_login(address, password)
	local node, domain = jid_split(address or "");
	if not node or domain ~= host or type(password) ~= "string" then return nil; end
	if not usermanager.test_password(node, host, password) then return nil; end
	return node .. "@" .. host;
end

local function basic_auth(event)
	local header = event.request.headers.authorization or "";
	local decoded = base64.decode(header:match("^Basic%s+(.+)$") or "") or "";
	local user, password = decoded:match("^([^:]*):(.*)$");
	return check_login(user, password);
end

local json_reply = module:require "talk24_util".json_reply;

local function store_of(bare)
	local store = mail_stores[bare];
	if not store then
		store = { mailboxes = {}, emails = {}, identities = {}, blobs = {} };
		for i, box in ipairs({ { "Inbox", "inbox" }, { "Sent", "sent" }, { "Drafts", "drafts" }, { "Trash", "trash" } }) do
			local id = new_id("mb");
			store.mailboxes[id] = { id = id, name = box[1], role = box[2], sortOrder = i * 10 };
		end
		mail_stores[bare] = store;
	end
	return store;
end

local function mailbox_by_role(store, role)
	for id, box in pairs(store.mailboxes) do
		if box.role == role then return id; end
	end
end

local function unread_in(store, mailbox_id)
	local n = 0;
	for _, email in pairs(store.emails) do
		if email.mailboxIds[mailbox_id] and not email.keywords["$seen"] then n = n + 1; end
	end
	return n;
end

local function preview_of(email)
	local text = {};
	for _, part in ipairs(email.textBody or {}) do
		local value = email.bodyValues and email.bodyValues[part.partId];
		if value then text[#text + 1] = value.value or ""; end
	end
	return table.concat(text, " "):sub(1, 256);
end

-- bodyValues holds the text parts' values only when the request asks for them.
local function email_view(email, properties, fetch_values)
	local all = {
		id = email.id, blobId = email.id, subject = email.subject, from = email.from, to = email.to,
		receivedAt = email.receivedAt, preview = preview_of(email), keywords = email.keywords,
		mailboxIds = email.mailboxIds, textBody = email.textBody, bodyValues = fetch_values and email.bodyValues or {},
		attachments = email.attachments, size = #preview_of(email),
	};
	if type(properties) ~= "table" then return all; end
	local view = { id = email.id };
	for _, name in ipairs(properties) do view[name] = all[name]; end
	return view;
end

-- Copies the fields of a created Email that this store keeps. A bodyStructure excludes textBody,
-- and its text part becomes the text body.
local function new_email(args, store)
	if args.bodyStructure and args.textBody then return nil, "invalidProperties"; end
	local email = {
		id = new_id("m"), subject = args.subject or "", from = args.from or array(), to = args.to or array(),
		receivedAt = os.date("!%Y-%m-%dT%H:%M:%SZ"), mailboxIds = {}, keywords = {},
		bodyValues = args.bodyValues or {}, textBody = args.textBody or array(), attachments = array(),
	};
	for id, on in pairs(args.mailboxIds or {}) do
		if on == true and store.mailboxes[id] then email.mailboxIds[id] = true; end
	end
	for keyword, on in pairs(args.keywords or {}) do
		if on == true then email.keywords[keyword] = true; end
	end
	local structure = args.bodyStructure;
	if type(structure) == "table" and type(structure.subParts) == "table" then
		for _, part in ipairs(structure.subParts) do
			if part.blobId then
				if not store.blobs[part.blobId] then return nil, "blobNotFound"; end
				email.attachments:push({ blobId = part.blobId, type = part.type, name = part.name, size = part.size, disposition = "attachment" });
			elseif part.partId and part.type == "text/plain" then
				email.textBody:push({ partId = part.partId, type = part.type });
			end
		end
	end
	if next(email.mailboxIds) == nil then return nil, "invalidProperties"; end
	return email;
end

local function copy_email(email, into, mailbox_id, blobs_from)
	local copy = {};
	for k, v in pairs(email) do copy[k] = v; end
	copy.id = new_id("m");
	copy.mailboxIds = { [mailbox_id] = true };
	copy.keywords = {};
	copy.receivedAt = os.date("!%Y-%m-%dT%H:%M:%SZ");
	for _, part in ipairs(email.attachments) do into.blobs[part.blobId] = blobs_from[part.blobId]; end
	into.emails[copy.id] = copy;
end

local methods = {};

methods["Mailbox/get"] = function(store)
	local list = array();
	for id, box in pairs(store.mailboxes) do
		list:push({ id = id, name = box.name, role = box.role, sortOrder = box.sortOrder,
			unreadEmails = unread_in(store, id) });
	end
	return { list = list, notFound = array(), state = "0" };
end

methods["Mailbox/set"] = function(store, args)
	local created = {};
	for cid, box in pairs(args.create or {}) do
		local id = new_id("mb");
		store.mailboxes[id] = { id = id, name = box.name or cid, role = type(box.role) == "string" and box.role or nil, sortOrder = box.sortOrder or 50 };
		created[cid] = { id = id };
	end
	return { created = created };
end

methods["Email/query"] = function(store, args)
	local in_mailbox = args.filter and args.filter.inMailbox;
	local found = {};
	for _, email in pairs(store.emails) do
		if not in_mailbox or email.mailboxIds[in_mailbox] then found[#found + 1] = email; end
	end
	table.sort(found, function(a, b)
		if a.receivedAt ~= b.receivedAt then return a.receivedAt > b.receivedAt; end
		return tonumber(a.id:sub(2)) > tonumber(b.id:sub(2));
	end);
	local ids = array();
	for i = 1, math.min(#found, tonumber(args.limit) or #found) do ids:push(found[i].id); end
	return { ids = ids, position = 0, total = #found };
end

methods["Email/get"] = function(store, args)
	local list, not_found = array(), array();
	for _, id in ipairs(args.ids or {}) do
		local email = store.emails[id];
		if email then
			list:push(email_view(email, args.properties, args.fetchTextBodyValues or args.fetchAllBodyValues));
		else
			not_found:push(id);
		end
	end
	return { list = list, notFound = not_found, state = "0" };
end

methods["Email/set"] = function(store, args)
	local created, not_created, updated = {}, {}, {};
	for cid, fields in pairs(args.create or {}) do
		local email, err = new_email(fields, store);
		if email then
			store.emails[email.id] = email;
			created[cid] = { id = email.id, blobId = email.id };
		else
			not_created[cid] = { type = err };
		end
	end
	for id, patch in pairs(args.update or {}) do
		local email = store.emails[id];
		if email then
			for path, value in pairs(patch) do
				if path == "mailboxIds" then
					email.mailboxIds = {};
					for box, on in pairs(value) do
						if on == true and store.mailboxes[box] then email.mailboxIds[box] = true; end
					end
				else
					local keyword = path:match("^keywords/(.+)$");
					if keyword then email.keywords[keyword] = value == true or nil; end
				end
			end
			updated[id] = json.null;
		end
	end
	for _, id in ipairs(args.destroy or {}) do store.emails[id] = nil; end
	return { created = created, notCreated = not_created, updated = updated };
end

methods["Identity/get"] = function(store)
	local list = array();
	for id, identity in pairs(store.identities) do list:push({ id = id, name = identity.name, email = identity.email }); end
	return { list = list, notFound = array(), state = "0" };
end

methods["Identity/set"] = function(store, args, bare)
	local created, not_created = {}, {};
	for cid, identity in pairs(args.create or {}) do
		if identity.email ~= bare then
			not_created[cid] = { type = "forbiddenFrom" };
		else
			local id = new_id("id");
			store.identities[id] = { name = identity.name or "", email = identity.email };
			created[cid] = { id = id };
		end
	end
	return { created = created, notCreated = not_created };
end

-- Delivers the email to every local recipient's inbox; then destroys it where asked.
methods["EmailSubmission/set"] = function(store, args)
	local created, not_created = {}, {};
	for cid, submission in pairs(args.create or {}) do
		local email = store.emails[submission.emailId];
		if not email or not store.identities[submission.identityId] then
			not_created[cid] = { type = "invalidProperties", description = "unknown email or identity" };
		else
			local delivered = 0;
			for _, rcpt in ipairs(email.to) do
				local node, domain = jid_split(rcpt.email or "");
				if node and domain == host and usermanager.user_exists(node, host) then
					local into = store_of(node .. "@" .. host);
					copy_email(email, into, mailbox_by_role(into, "inbox"), store.blobs);
					delivered = delivered + 1;
				end
			end
			if delivered == 0 then
				not_created[cid] = { type = "forbiddenToSend", description = "no local recipient" };
			else
				created[cid] = { id = new_id("s") };
				for _, id in ipairs(args.onSuccessDestroyEmail or {}) do
					if id == "#" .. cid then store.emails[submission.emailId] = nil; end
				end
			end
		end
	end
	return { created = created, notCreated = not_created };
end

local function handle_activate(event)
	local data = json.decode(event.request.body or "");
	if type(data) ~= "table" then return json_reply(event, 400, { ok = false, code = "invalid_request" }); end
	local bare = check_login(data.username, data.password);
	if not bare then return json_reply(event, 401, { ok = false, code = "not_authorized" }); end
	if not mail_entitled(bare) then return json_reply(event, 403, { ok = false, code = "not_entitled" }); end
	store_of(bare);
	return json_reply(event, 200, { ok = true });
end

local function handle_session(event)
	local bare = basic_auth(event);
	if not bare then return json_reply(event, 401, { type = "about:blank", status = 401 }); end
	if not mail_entitled(bare) then return json_reply(event, 403, { type = "about:blank", status = 403 }); end
	local caps = { ["urn:ietf:params:jmap:core"] = {}, ["urn:ietf:params:jmap:mail"] = {}, ["urn:ietf:params:jmap:submission"] = {} };
	return json_reply(event, 200, {
		capabilities = caps;
		accounts = { [bare] = { name = bare, isPersonal = true, isReadOnly = false, accountCapabilities = caps } };
		primaryAccounts = { ["urn:ietf:params:jmap:mail"] = bare, ["urn:ietf:params:jmap:submission"] = bare };
		username = bare;
		apiUrl = mail_base .. "/jmap";
		uploadUrl = mail_base .. "/jmap/upload/{accountId}/";
		downloadUrl = mail_base .. "/jmap/download/{accountId}/{blobId}/{name}?type={type}";
		state = "0";
	});
end

local function handle_api(event)
	local bare = basic_auth(event);
	if not bare or not mail_entitled(bare) then return json_reply(event, 401, { type = "about:blank", status = 401 }); end
	local request = json.decode(event.request.body or "");
	if type(request) ~= "table" or type(request.methodCalls) ~= "table" then
		return json_reply(event, 400, { type = "urn:ietf:params:jmap:error:notRequest", status = 400 });
	end
	local store = store_of(bare);
	local responses = array();
	for _, call in ipairs(request.methodCalls) do
		local name, args, tag = call[1], call[2] or {}, call[3];
		local method = methods[name];
		if not method then
			responses:push({ "error", { type = "unknownMethod" }, tag });
		elseif args.accountId ~= bare then
			responses:push({ "error", { type = "accountNotFound" }, tag });
		else
			local result = method(store, args, bare);
			result.accountId = bare;
			module:log("info", "JMAP %s for %s%s", name, bare, result.notCreated and next(result.notCreated) and " (some not created)" or "");
			responses:push({ name, result, tag });
		end
	end
	return json_reply(event, 200, { methodResponses = responses, sessionState = "0" });
end

local function handle_upload(event, path)
	local bare = basic_auth(event);
	if not bare or not mail_entitled(bare) then return json_reply(event, 401, { type = "about:blank", status = 401 }); end
	if path:match("^[^/]+") ~= bare then return json_reply(event, 404, { type = "about:blank", status = 404 }); end
	local body = event.request.body or "";
	local blob_id = new_id("b");
	store_of(bare).blobs[blob_id] = body;
	return json_reply(event, 201, { accountId = bare, blobId = blob_id, type = event.request.headers.content_type or "application/octet-stream", size = #body });
end

module:provides("http", {
	name = "talk24_services";
	default_path = "/";
	route = {
		["POST /api/account/activate-mail"] = handle_activate;
		["GET /jmap/session"] = handle_session;
		["POST /jmap"] = handle_api;
		["POST /jmap/upload/*"] = handle_upload;
	};
});

-------------------------------------------------------------------------------------------------
-- MIX channels: channels, posts, comments, reactions, members, admins and bans kept per channel in
-- memory. Rows are written as ui/mix/MixChannelParsers.kt reads them, fields joined with "|"
-- ("|" and line breaks inside a field escaped as &#124; and &#10;).
--
-- XEP-0050 on the host JID:
--   talk24-mix/status          enabled, creation_mode ("paid"), monthly_price, xp_required,
--                              max_channels_per_user, public_listing
--   talk24-mix/public          channels: id|service|product|title|language|category|owner|created|
--                              avatar|topic|subscribers
--   talk24-mix/favorites       favorites: id|service of the caller's favourites
--   talk24-mix/create          title, id, category, language, avatar_url; refused unless the
--                              caller holds a creation grant (talk24-test/mix-grant)
--   talk24-mix/update          channel_id, title, language, category, avatar_url, topic (owner)
--   talk24-mix/posts           channel_id: posts id|channel|service|author|body|kind|created|
--                              media urls|style|reactions
--   talk24-mix/post-create     channel_id, body, kind, media_urls, style_json (owner or admin)
--   talk24-mix/comments        post_id: comments id|post|author|parent|body|created|updated
--   talk24-mix/comment-create  post_id, parent_id, body (not for banned users)
--   talk24-mix/reactions       post_id: reactions post|user|reaction|created|updated
--   talk24-mix/reaction-set    post_id, reaction, enabled
--   talk24-mix/favorite-set    channel_id, favorite;  talk24-mix/subscribe  channel_id, enabled
--   talk24-mix/members         channel_id: members user|role|status|permissions|updated
--   talk24-mix/admin-list, ban-list, admin-set (target_jid, permissions, enabled),
--   ban-set (target_jid, banned), owner-transfer (new_owner_jid): owner only for the sets
--   talk24-test/mix-grant      admin only (tests): form field jid, lets that user create channels
-------------------------------------------------------------------------------------------------

local mix_channels, mix_order, mix_posts, mix_post_index = {}, {}, {}, {};
local mix_favorites, mix_creators = {}, {};
local mix_monthly_price = module:get_option_number("talk24_mix_monthly_price", 5);

local function mix_escape(value)
	return (tostring(value or ""):gsub("|", "&#124;"):gsub("\r?\n", "&#10;"));
end

local function mix_row(...)
	local out = {};
	for i = 1, select("#", ...) do out[i] = mix_escape((select(i, ...))); end
	return table.concat(out, "|");
end

local function mix_now() return math.floor(time_now() * 1000); end

local function mix_result(name, rows, extra)
	local layout = { title = "MIX" };
	local values = {};
	if name then layout[1] = { name = name, type = "text-multi" }; values[name] = table.concat(rows, "\n"); end
	for key, value in pairs(extra or {}) do
		layout[#layout + 1] = { name = key, type = "text-single" };
		values[key] = tostring(value);
	end
	return { status = "completed", result = { layout = dataforms.new(layout), values = values } };
end

local function mix_error(text) return { status = "error", error = { type = "cancel", condition = "not-allowed", message = text } }; end

local function mix_role(channel, bare)
	if channel.owner == bare then return "owner"; end
	if channel.admins[bare] then return "admin"; end
	if channel.bans[bare] then return "banned"; end
	if channel.subscribers[bare] then return "member"; end
end

local mix_multi = { media_urls = "list-multi", permissions = "list-multi", body = "text-multi", topic = "text-multi" };

-- A command that first hands out a form with the named fields, then runs fn(bare, fields, one)
-- with each field's values as a list.
local function mix_command(names, fn)
	return function(_, data, state)
		local bare = jid_bare(data.from);
		if #names > 0 and not (state or data.form) then
			local layout = { title = "MIX" };
			for i, name in ipairs(names) do layout[i] = { name = name, type = mix_multi[name] or "text-single" }; end
			return { status = "executing", actions = { "complete", default = "complete" }, form = dataforms.new(layout) }, "executing";
		end
		local fields = {};
		if data.form then
			for field in data.form:childtags("field", "jabber:x:data") do
				local values = {};
				for value in field:childtags("value") do values[#values + 1] = value:get_text(); end
				fields[field.attr.var] = values;
			end
		end
		local one = function(name) return (fields[name] or {})[1] or ""; end
		return fn(bare, fields, one);
	end
end

local function mix_channel_of(one) return mix_channels[one("channel_id"):lower()]; end

local function mix_adhoc(node, names, fn, access)
	module:provides("adhoc", adhoc_new("MIX " .. node, node, mix_command(names, fn), access or "local_user"));
end

mix_adhoc("talk24-mix/status", {}, function(bare)
	return mix_result(nil, nil, { enabled = "true", creation_mode = "paid", monthly_price = mix_monthly_price,
		xp_required = 0, max_channels_per_user = 3, public_listing = "true" });
end);

mix_adhoc("talk24-mix/public", {}, function()
	local rows = {};
	for _, id in ipairs(mix_order) do
		local c = mix_channels[id];
		local subscribers = 0;
		for _ in pairs(c.subscribers) do subscribers = subscribers + 1; end
		rows[#rows + 1] = mix_row(c.id, c.service, "", c.title, c.language, c.category, c.owner, c.created, c.avatar, c.topic, subscribers);
	end
	return mix_result("channels", rows);
end);

mix_adhoc("talk24-mix/favorites", {}, function(bare)
	local rows = {};
	for channel_jid in pairs(mix_favorites[bare] or {}) do
		local id, service = channel_jid:match("^([^@]+)@(.+)$");
		rows[#rows + 1] = mix_row(id, service);
	end
	return mix_result("favorites", rows);
end);

mix_adhoc("talk24-mix/create", { "title", "id", "category", "language", "avatar_url" }, function(bare, _, one)
	if not mix_creators[bare] then return mix_error("Creating a channel needs a paid plan"); end
	local id = one("id"):lower();
	if not id:match("^[%w%-_%.]+$") or mix_channels[id] then return mix_error("Channel id not available"); end
	mix_channels[id] = { id = id, service = module.host, title = one("title"), category = one("category"),
		language = one("language"), avatar = one("avatar_url"), topic = "", owner = bare, created = mix_now(),
		subscribers = { [bare] = true }, admins = {}, bans = {} };
	mix_order[#mix_order + 1] = id;
	mix_posts[id] = {};
	return mix_result(nil, nil, { channel_id = id });
end);

mix_adhoc("talk24-mix/update", { "owner_jid", "channel_id", "title", "language", "category", "status", "avatar_url", "topic" }, function(bare, fields, one)
	local c = mix_channel_of(one);
	if not c or c.owner ~= bare then return mix_error("Only the owner can edit the channel"); end
	c.title, c.language, c.category, c.avatar = one("title"), one("language"), one("category"), one("avatar_url");
	c.topic = table.concat(fields.topic or {}, "\n");
	return mix_result(nil, nil, { channel_id = c.id });
end);

mix_adhoc("talk24-mix/posts", { "channel_id", "service" }, function(bare, _, one)
	local c = mix_channel_of(one);
	if not c then return mix_error("No such channel"); end
	local rows = {};
	for _, p in ipairs(mix_posts[c.id]) do
		local reactions = 0;
		for _ in pairs(p.reactions) do reactions = reactions + 1; end
		rows[#rows + 1] = mix_row(p.id, c.id, c.service, p.author, p.body, p.kind, p.created,
			table.concat(p.media, "\n"), p.style, reactions);
	end
	return mix_result("posts", rows);
end);

mix_adhoc("talk24-mix/post-create", { "actor_jid", "channel_id", "service", "body", "kind", "media_urls", "style_json" }, function(bare, fields, one)
	local c = mix_channel_of(one);
	local role = c and mix_role(c, bare);
	if role ~= "owner" and role ~= "admin" then return mix_error("Only the owner and admins can post"); end
	local post = { id = new_id("p"), channel = c.id, author = bare, body = table.concat(fields.body or {}, "\n"), kind = one("kind"),
		media = fields.media_urls or {}, style = one("style_json"), created = mix_now(), comments = {}, reactions = {} };
	table.insert(mix_posts[c.id], 1, post);
	mix_post_index[post.id] = post;
	return mix_result(nil, nil, { post_id = post.id });
end);

mix_adhoc("talk24-mix/comments", { "post_id" }, function(_, _, one)
	local post = mix_post_index[one("post_id")];
	if not post then return mix_error("No such post"); end
	local rows = {};
	for _, c in ipairs(post.comments) do rows[#rows + 1] = mix_row(c.id, post.id, c.author, c.parent, c.body, c.created, c.created); end
	return mix_result("comments", rows);
end);

mix_adhoc("talk24-mix/comment-create", { "post_id", "parent_id", "body" }, function(bare, fields, one)
	local post = mix_post_index[one("post_id")];
	if not post then return mix_error("No such post"); end
	if mix_channels[post.channel].bans[bare] then return mix_error("You are banned from this channel"); end
	local comment = { id = new_id("c"), author = bare, parent = one("parent_id"), body = table.concat(fields.body or {}, "\n"), created = mix_now() };
	post.comments[#post.comments + 1] = comment;
	return mix_result(nil, nil, { comment_id = comment.id });
end);

mix_adhoc("talk24-mix/reactions", { "post_id" }, function(_, _, one)
	local post = mix_post_index[one("post_id")];
	if not post then return mix_error("No such post"); end
	local rows = {};
	for user, r in pairs(post.reactions) do rows[#rows + 1] = mix_row(post.id, user, r.reaction, r.created, r.updated); end
	return mix_result("reactions", rows);
end);

mix_adhoc("talk24-mix/reaction-set", { "post_id", "reaction", "enabled" }, function(bare, _, one)
	local post = mix_post_index[one("post_id")];
	if not post then return mix_error("No such post"); end
	if one("enabled") == "true" then
		local created = post.reactions[bare] and post.reactions[bare].created or mix_now();
		post.reactions[bare] = { reaction = one("reaction"), created = created, updated = mix_now() };
	else
		post.reactions[bare] = nil;
	end
	return mix_result(nil, nil, { post_id = post.id });
end);

mix_adhoc("talk24-mix/favorite-set", { "channel_id", "service", "favorite" }, function(bare, _, one)
	local c = mix_channel_of(one);
	if not c then return mix_error("No such channel"); end
	mix_favorites[bare] = mix_favorites[bare] or {};
	mix_favorites[bare][c.id .. "@" .. c.service] = one("favorite") == "true" or nil;
	return mix_result(nil, nil, { channel_id = c.id });
end);

mix_adhoc("talk24-mix/subscribe", { "channel_id", "service", "enabled" }, function(bare, _, one)
	local c = mix_channel_of(one);
	if not c then return mix_error("No such channel"); end
	if c.bans[bare] then return mix_error("You are banned from this channel"); end
	c.subscribers[bare] = one("enabled") == "true" or nil;
	return mix_result(nil, nil, { channel_id = c.id });
end);

mix_adhoc("talk24-mix/members", { "channel_id", "service" }, function(_, _, one)
	local c = mix_channel_of(one);
	if not c then return mix_error("No such channel"); end
	local rows = {};
	local seen = {};
	for _, set in ipairs({ { [c.owner] = true }, c.admins, c.subscribers, c.bans }) do
		for user in pairs(set) do
			if not seen[user] then
				seen[user] = true;
				local role = mix_role(c, user);
				rows[#rows + 1] = mix_row(user, role, role == "banned" and "banned" or "active",
					table.concat(c.admins[user] or {}, ","), c.created);
			end
		end
	end
	return mix_result("members", rows);
end);

local function mix_list(name, pick)
	return function(_, _, one)
		local c = mix_channel_of(one);
		if not c then return mix_error("No such channel"); end
		local rows = {};
		for user, value in pairs(c[pick]) do rows[#rows + 1] = mix_row(user, type(value) == "table" and table.concat(value, ",") or "banned"); end
		return mix_result(name, rows);
	end
end
mix_adhoc("talk24-mix/admin-list", { "channel_id", "service" }, mix_list("admins", "admins"));
mix_adhoc("talk24-mix/ban-list", { "channel_id", "service" }, mix_list("bans", "bans"));

local function mix_owner_command(fn)
	return function(bare, fields, one)
		local c = mix_channel_of(one);
		if not c or c.owner ~= bare then return mix_error("Only the owner can do this"); end
		return fn(c, jid_bare(one("target_jid") ~= "" and one("target_jid") or one("new_owner_jid")), fields, one);
	end
end

mix_adhoc("talk24-mix/admin-set", { "channel_id", "service", "target_jid", "permissions", "enabled" }, mix_owner_command(function(c, target, fields, one)
	c.admins[target] = one("enabled") == "true" and (fields.permissions or {}) or nil;
	return mix_result(nil, nil, { channel_id = c.id });
end));

mix_adhoc("talk24-mix/ban-set", { "channel_id", "service", "target_jid", "banned" }, mix_owner_command(function(c, target, _, one)
	local banned = one("banned") == "true";
	c.bans[target] = banned or nil;
	if banned then c.subscribers[target], c.admins[target] = nil, nil; end
	return mix_result(nil, nil, { channel_id = c.id });
end));

mix_adhoc("talk24-mix/owner-transfer", { "channel_id", "service", "new_owner_jid" }, mix_owner_command(function(c, target)
	if c.bans[target] then return mix_error("A banned user cannot own the channel"); end
	c.admins[c.owner] = { "all" };
	c.owner, c.admins[target], c.subscribers[target] = target, nil, true;
	return mix_result(nil, nil, { channel_id = c.id });
end));

mix_adhoc("talk24-test/mix-grant", { "jid" }, function(_, _, one)
	mix_creators[jid_bare(one("jid"))] = true;
	module:log("info", "MIX channel creation granted to %s", one("jid"));
	return { status = "completed", info = "granted" };
end, "admin");
