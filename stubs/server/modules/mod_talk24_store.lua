-- mod_talk24_store: a plain stand-in for the product's store and wallet server, for local tests only.
-- Wallets, subscriptions, agencies and crypto invoices live in memory (lost when prosody stops).
-- It answers unpaid: every balance starts at 0, a crypto invoice stays pending, nobody is a
-- recharge agent. Only talk24-store/test-credit, which only the config's admins may run (tests use
-- it), credits a wallet or an agency or marks an invoice paid. A purchase takes the product's price
-- from the wallet and records the subscription with its expiry, or is refused (not-acceptable,
-- "insufficient_balance") when the wallet is short. While it lasts, the stand-in that gates the
-- feature honours it: room tools (mod_talk24_rooms), room modules (mod_talk24_entertainment), mail
-- and the anonymous chat's filters (mod_talk24_services).
--
-- XEP-0050 on the host JID (lists are ':'-joined rows, as the app's parsers split them):
--   talk24-store/summary, wallet, products, subscriptions, audit-rooms  wallet and catalogue of the caller
--   talk24-store/recharge-agents-public      the active agencies
--   talk24-store/crypto-status               crypto config, networks and the caller's invoices
--   talk24-store/level-status                form: user; level computed from wallet credit and purchases
--   talk24-store/level-rules                 the prestige tiers
--   talk24-store/recharge-agent              the caller's agency; form: target, amount, note moves
--                                            agency credit into the target's wallet
--   talk24-store/crypto-create               form: symbol, network, amount, target; a pending invoice
--   talk24-store/buy-entry, activate-entry, buy-room, buy-room-ad, buy-email, buy-anonymous,
--   buy-mix-channel, buy-room-audit, buy-room-device-ban, buy-room-visitors, buy-room-poll,
--   buy-room-tictactoe, buy-room-audio-stage, buy-room-entertainment   purchases (forms)
--   talk24-store/test-credit                 admins only: user, amount, target (wallet|agency), invoice_id

local dataforms = require "util.dataforms";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;
local uuid = require "util.uuid".generate;
local usermanager = require "core.usermanager";
local modulemanager = require "core.modulemanager";

module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;

local host = module.host;
local muc_host = module:get_option_string("talk24_store_muc_host", "conference." .. host);
local coins_per_unit = 100;

-- The catalogue: id, title, type, price, period in seconds, payload.
local month = 30 * 24 * 3600;
local products = {
	{ "entry_bronze_1mo", "Bronze entry", "entry_message", 100, month, "bronze" };
	{ "entry_gold_1mo", "Gold entry", "entry_message", 300, month, "gold" };
	{ "room_public_1mo", "Public room", "room_public", 200, month, "public" };
	{ "room_private_1mo", "Private room", "room_private", 250, month, "private" };
	{ "room_audit_1mo", "Room audit", "room_audit", 80, month, "audit" };
	{ "room_device_ban_1mo", "Device ban", "room_device_ban", 60, month, "device_ban" };
	{ "room_visitors_10h_1mo", "Visitors 10h", "room_visitors", 40, month, "10" };
	{ "room_poll_1mo", "Room polls", "room_poll", 50, month, "poll" };
	{ "room_tictactoe_1mo", "Tic-tac-toe", "room_tictactoe", 70, month, "tictactoe" };
	{ "room_trivia_rush_1mo", "Trivia rush", "room_trivia_rush", 70, month, "trivia_rush" };
	{ "room_draw_guess_1mo", "Draw and guess", "room_draw_guess", 70, month, "draw_guess" };
	{ "room_spin_bottle_1mo", "Spin the bottle", "room_spin_bottle", 70, month, "spin_bottle" };
	{ "room_ludo_wheel_1mo", "Ludo wheel", "room_ludo_wheel", 70, month, "ludo_wheel" };
	{ "room_vault_hunt_1mo", "Vault hunt", "room_vault_hunt", 70, month, "vault_hunt" };
	{ "room_slot_777_1mo", "Slot 777", "room_slot_777", 70, month, "slot_777" };
	{ "room_audio_stage_3_1mo", "Audio stage 3", "room_audio_stage", 90, month, "3" };
	{ "email_monthly_1mo", "Mailbox", "email_monthly", 120, month, "mail" };
	{ "anon_plus_1mo", "Anonymous plus", "anonymous_chat", 60, month, "plus" };
	{ "ad_silver_1w", "Silver ad", "ad_silver", 150, 7 * 24 * 3600, "silver" };
	{ "mix_channel_1mo", "Channel", "mix_channel", 180, month, "channel" };
};

local rules = {
	-- tier, min level, titles (ar, en, de), accent, icon, features, bubble, priority
	{ "bronze", 1, "برونزي", "Bronze", "Bronze", "#B45309", "shield", "badge", "plain", 0 };
	{ "silver", 10, "فضي", "Silver", "Silber", "#64748B", "star", "badge,bubble", "silver", 1 };
	{ "gold", 25, "ذهبي", "Gold", "Gold", "#F59E0B", "crown", "badge,bubble,priority", "gold", 2 };
	{ "platinum", 50, "بلاتيني", "Platinum", "Platin", "#06B6D4", "diamond", "badge,bubble,priority", "platinum", 3 };
};

-- bare JID -> { balance, recharges = {}, subscriptions = {}, invoices = {}, purchases }; shared, so the
-- stand-ins that gate a paid feature read its subscriptions (talk24_util.subscription).
local wallets = module:shared("wallets");
local agencies = {};    -- bare JID -> { code, balance, ledger = {}, updated }

local function wallet_of(bare)
	local w = wallets[bare];
	if not w then
		w = { balance = 0, credited = 0, purchases = 0, recharges = {}, subscriptions = {}, invoices = {} };
		wallets[bare] = w;
	end
	return w;
end

local function product_by_id(id)
	for _, p in ipairs(products) do
		if p[1] == id then return p; end
	end
end

local util = module:require "talk24_util";
local trim = util.trim;

local function fail(condition, text) return util.command_error(condition, text, "modify"); end

local function user_jid(name)
	name = trim(name):lower();
	if name == "" then return nil; end
	if not name:find("@", 1, true) then name = name .. "@" .. host; end
	local node, h = jid_split(name);
	if h ~= host or not node or not usermanager.user_exists(node, host) then return nil; end
	return node .. "@" .. host;
end

local function muc()
	return modulemanager.get_module(muc_host, "muc");
end

local function level_of(w)
	local xp = w.credited + w.purchases * 10;
	local level = 1 + math.floor(xp / 100);
	local tier = "bronze";
	for _, r in ipairs(rules) do
		if level >= r[2] then tier = r[1]; end
	end
	return level, tier, xp;
end

-- Rows as the app's parsers read them.
local function product_rows()
	local rows = {};
	for _, p in ipairs(products) do
		rows[#rows + 1] = table.concat({ p[1], p[2], p[3], tostring(p[4]), tostring(p[5]), p[6], "true" }, ":");
	end
	return rows;
end

local function subscription_rows(w)
	local rows, now = {}, os.time();
	for _, s in ipairs(w.subscriptions) do
		local active = s.expires_at > now and (s.type ~= "entry_message" or s.selected);
		rows[#rows + 1] = table.concat({ s.type, s.product_id, s.payload, s.expires_at > now and "active" or "expired",
			tostring(s.expires_at), tostring(active) }, ":");
	end
	return rows;
end

local function recharge_rows(w)
	local rows = {};
	for i = #w.recharges, 1, -1 do
		local r = w.recharges[i];
		rows[#rows + 1] = table.concat({ tostring(r.created), r.id, tostring(r.amount), tostring(r.balance_after), r.actor, r.reason }, ":");
	end
	return rows;
end

-- The caller's rooms on the MUC host, with whether a room_audit subscription covers each.
local function audit_room_rows(bare, w)
	local rows, mod_muc, now = {}, muc(), os.time();
	if not mod_muc then return rows; end
	for room in mod_muc.each_room() do
		if room:get_affiliation(bare) == "owner" then
			local expires = 0;
			for _, s in ipairs(w.subscriptions) do
				if s.type == "room_audit" and s.payload == room.jid and s.expires_at > expires then expires = s.expires_at; end
			end
			rows[#rows + 1] = table.concat({ room.jid, tostring(expires > now), tostring(expires) }, ":");
		end
	end
	return rows;
end

local function invoice_rows(w)
	local rows = {};
	for i = #w.invoices, 1, -1 do
		local v = w.invoices[i];
		rows[#rows + 1] = table.concat({ tostring(v.created), v.id, v.user, v.symbol, v.network, v.address, tostring(v.amount),
			tostring(v.expected_coins), v.target, v.status, "", v.payment_amount, "" }, ":");
	end
	return rows;
end

local function credit(bare, amount, actor, reason)
	local w = wallet_of(bare);
	w.balance = w.balance + amount;
	w.credited = w.credited + amount;
	w.recharges[#w.recharges + 1] = { created = os.time(), id = uuid(), amount = amount, balance_after = w.balance,
		actor = actor, reason = reason };
end

local function list_field(name) return { name = name, type = "list-multi" }; end

-- The store's user commands are unlisted (util.UNLISTED says why).
local USER = util.UNLISTED;

-- Read-only commands complete at once with a result form.
local function read_command(node, layout, values_of)
	local form = dataforms.new(layout);
	module:provides("adhoc", adhoc_new(node, "talk24-store/" .. node, function (_, data)
		return { status = "completed", result = { layout = form, values = values_of(jid_bare(data.from)) } };
	end, USER));
end

-- Commands with input: the first step is the form, the second runs [act] with its fields.
local function form_command(node, fields, act, first_values)
	local layout = { title = node };
	for _, name in ipairs(fields) do layout[#layout + 1] = { name = name, type = "text-single", label = name }; end
	local form = dataforms.new(layout);
	local permission = node == "test-credit" and "admin" or USER;
	module:provides("adhoc", adhoc_new(node, "talk24-store/" .. node, function (_, data, state)
		local bare = jid_bare(data.from);
		local first = { layout = form, values = {} };
		if first_values and not (state or data.form) then
			local extra_layout, values = first_values(bare);
			first = { layout = dataforms.new(extra_layout(layout)), values = values };
		end
		local step, next_state = util.form_step(form, data, state, first);
		if step then return step, next_state; end
		if not data.form then return fail("bad-request", "form_required"); end
		local submitted = {};
		for _, name in ipairs(fields) do submitted[name] = ""; end
		for _, tag in ipairs(data.form.tags) do
			if tag.name == "field" and tag.attr.var then
				local value = tag:get_child_text("value");
				submitted[tag.attr.var] = value and trim(value) or "";
			end
		end
		return act(bare, submitted);
	end, permission));
end

local result_form = dataforms.new { { name = "status", type = "text-single" }, { name = "balance", type = "text-single" } };

local function done(bare, extra)
	local values = extra or {};
	values.status = values.status or "ok";
	values.balance = tostring(wallet_of(bare).balance);
	return { status = "completed", result = { layout = result_form, values = values } };
end

-- Takes the price and records (or extends) the subscription. allowed: product types the node sells.
local function purchase(bare, fields, allowed, payload)
	local p = product_by_id(fields.product_id);
	if not p or not allowed[p[3]] then return nil, fail("item-not-found", "unknown_product"); end
	local w = wallet_of(bare);
	if w.balance < p[4] then return nil, fail("not-acceptable", "insufficient_balance"); end
	w.balance = w.balance - p[4];
	w.purchases = w.purchases + 1;
	payload = payload or p[6];
	local now = os.time();
	local sub;
	for _, s in ipairs(w.subscriptions) do
		if s.product_id == p[1] and s.payload == payload then sub = s; end
	end
	if sub then
		sub.expires_at = math.max(sub.expires_at, now) + p[5];
	else
		sub = { type = p[3], product_id = p[1], payload = payload, expires_at = now + p[5] };
		w.subscriptions[#w.subscriptions + 1] = sub;
	end
	module:log("info", "%s bought %s for %d, balance %d", bare, p[1], p[4], w.balance);
	return sub;
end

local function select_entry(w, sub)
	for _, s in ipairs(w.subscriptions) do s.selected = (s == sub); end
end

read_command("summary", { { name = "balance", type = "text-single" }, list_field("products"), list_field("subscriptions"),
	list_field("rooms"), list_field("recharges") }, function (bare)
	local w = wallet_of(bare);
	return { balance = tostring(w.balance), products = product_rows(), subscriptions = subscription_rows(w),
		rooms = audit_room_rows(bare, w), recharges = recharge_rows(w) };
end);
read_command("wallet", { { name = "balance", type = "text-single" } }, function (bare)
	return { balance = tostring(wallet_of(bare).balance) };
end);
read_command("products", { list_field("products") }, function () return { products = product_rows() }; end);
read_command("subscriptions", { list_field("subscriptions") }, function (bare)
	return { subscriptions = subscription_rows(wallet_of(bare)) };
end);
read_command("audit-rooms", { list_field("rooms") }, function (bare)
	return { rooms = audit_room_rows(bare, wallet_of(bare)) };
end);
read_command("recharge-agents-public", { list_field("agents") }, function ()
	local rows = {};
	for bare, a in pairs(agencies) do
		local node = jid_split(bare);
		local online = prosody.hosts[host].sessions[node] ~= nil;
		rows[#rows + 1] = table.concat({ a.code, bare, "agency", tostring(a.updated), online and "online" or "offline" }, ":");
	end
	return { agents = rows };
end);
read_command("crypto-status", { { name = "crypto_enabled", type = "text-single" }, { name = "agent_commission_bp", type = "text-single" },
	{ name = "min_transfer", type = "text-single" }, { name = "max_transfer", type = "text-single" },
	{ name = "coins_per_unit", type = "text-single" }, list_field("networks"), list_field("invoices") }, function (bare)
	return { crypto_enabled = "true", agent_commission_bp = "0", min_transfer = "1", max_transfer = "0",
		coins_per_unit = tostring(coins_per_unit), networks = { "USDT:TRC20:5:20", "BTC:BTC:10:2" },
		invoices = invoice_rows(wallet_of(bare)) };
end);
read_command("level-rules", { list_field("rules") }, function ()
	local rows = {};
	for _, r in ipairs(rules) do
		rows[#rows + 1] = table.concat({ r[1], tostring(r[2]), r[3], r[4], r[5], r[6], r[7], r[8], r[9], tostring(r[10]), "true" }, ":");
	end
	return { rules = rows };
end);

local level_form = dataforms.new { { name = "jid", type = "text-single" }, { name = "level", type = "text-single" },
	{ name = "tier", type = "text-single" }, { name = "xp", type = "text-single" }, { name = "recharge_xp", type = "text-single" },
	{ name = "activity_score", type = "text-single" }, { name = "updated_at", type = "text-single" } };
form_command("level-status", { "user" }, function (bare, fields)
	local target = fields.user ~= "" and user_jid(fields.user) or bare;
	if not target then return fail("item-not-found", "unknown_user"); end
	local w = wallet_of(target);
	local level, tier, xp = level_of(w);
	return { status = "completed", result = { layout = level_form, values = { jid = target, level = tostring(level), tier = tier,
		xp = tostring(xp), recharge_xp = tostring(w.credited), activity_score = tostring(w.purchases * 10),
		updated_at = tostring(os.time()) } } };
end);

-- The first step shows the caller's agency (blank agent for a caller who has none).
form_command("recharge-agent", { "target", "amount", "note" }, function (bare, fields)
	local agency = agencies[bare];
	if not agency then return fail("forbidden", "not_an_agent"); end
	local target = user_jid(fields.target);
	local amount = tonumber(fields.amount);
	if not target then return fail("item-not-found", "unknown_target"); end
	if not amount or amount < 1 or amount ~= math.floor(amount) then return fail("bad-request", "invalid_amount"); end
	if agency.balance < amount then return fail("not-acceptable", "insufficient_agency_balance"); end
	agency.balance = agency.balance - amount;
	agency.updated = os.time();
	local note = fields.note ~= "" and fields.note:gsub(":", " ") or "agency";
	agency.ledger[#agency.ledger + 1] = { created = os.time(), id = uuid(), amount = amount, balance_after = agency.balance,
		reason = note, actor = bare, target = target };
	credit(target, amount, bare, note);
	module:log("info", "Agency %s moved %d to %s", bare, amount, target);
	return done(bare);
end, function (bare)
	local agency = agencies[bare];
	local ledger = {};
	if agency then
		for i = #agency.ledger, 1, -1 do
			local l = agency.ledger[i];
			ledger[#ledger + 1] = table.concat({ tostring(l.created), l.id, tostring(l.amount), tostring(l.balance_after),
				l.reason, l.actor, l.target }, ":");
		end
	end
	return function (layout)
		local extended = { title = layout.title };
		-- The app reads a blank value's label after its ':', so a caller without an agency gets blanks.
		for _, name in ipairs({ "agent", "agency_code", "agency_balance", "agency_status" }) do
			extended[#extended + 1] = { name = name, type = "text-single", label = name .. ":" };
		end
		extended[#extended + 1] = { name = "agency_ledger", type = "text-multi", label = "agency_ledger" };
		for _, field in ipairs(layout) do extended[#extended + 1] = field; end
		return extended;
	end, {
		agent = agency and bare or "", agency_code = agency and agency.code or "",
		agency_balance = agency and tostring(agency.balance) or "0", agency_status = agency and "active" or "",
		agency_ledger = table.concat(ledger, "\n"),
	};
end);

form_command("crypto-create", { "symbol", "network", "amount", "target" }, function (bare, fields)
	local amount = tonumber(fields.amount);
	if not amount or amount < 1 or amount ~= math.floor(amount) then return fail("bad-request", "invalid_amount"); end
	local w = wallet_of(bare);
	local id = uuid();
	local invoice = { created = os.time(), id = id, user = bare, symbol = fields.symbol, network = fields.network,
		address = fields.network .. "-" .. id:gsub("-", ""):sub(1, 24), amount = amount,
		payment_amount = ("%d.%02d"):format(amount, #w.invoices % 100), expected_coins = amount * coins_per_unit,
		target = fields.target == "agency" and "agency" or "wallet", status = "pending" };
	w.invoices[#w.invoices + 1] = invoice;
	local form = dataforms.new { { name = "invoice_id" }, { name = "user" }, { name = "symbol" }, { name = "network" },
		{ name = "address" }, { name = "amount" }, { name = "payment_amount" }, { name = "expected_coins" }, { name = "target" } };
	return { status = "completed", result = { layout = form, values = { invoice_id = id, user = bare, symbol = invoice.symbol,
		network = invoice.network, address = invoice.address, amount = tostring(amount), payment_amount = invoice.payment_amount,
		expected_coins = tostring(invoice.expected_coins), target = invoice.target } } };
end);

local function set(...)
	local s = {};
	for _, v in ipairs({ ... }) do s[v] = true; end
	return s;
end

form_command("buy-entry", { "product_id", "message" }, function (bare, fields)
	if fields.message == "" then return fail("bad-request", "message_required"); end
	local sub, err = purchase(bare, fields, set("entry_message"));
	if not sub then return err; end
	sub.message = fields.message;
	select_entry(wallet_of(bare), sub);
	return done(bare);
end);

form_command("activate-entry", { "product_id" }, function (bare, fields)
	local w = wallet_of(bare);
	for _, s in ipairs(w.subscriptions) do
		if s.product_id == fields.product_id and s.type == "entry_message" and s.expires_at > os.time() then
			select_entry(w, s);
			return done(bare);
		end
	end
	return fail("item-not-found", "no_entry_subscription");
end);

-- A rented room is created on the MUC host, persistent, with the buyer as owner.
form_command("buy-room", { "product_id", "room_name", "title" }, function (bare, fields)
	local name = fields.room_name:lower();
	if name == "" or name:find("[@/%s]") then return fail("bad-request", "invalid_room_name"); end
	local mod_muc = muc();
	if not mod_muc then return fail("service-unavailable", "no_muc"); end
	local room_jid = name .. "@" .. muc_host;
	if mod_muc.get_room_from_jid(room_jid) then return fail("conflict", "room_taken"); end
	local sub, err = purchase(bare, fields, set("room_public", "room_private"), room_jid);
	if not sub then return err; end
	local room = mod_muc.create_room(room_jid);
	room:set_affiliation(true, bare, "owner");
	room:set_persistent(true);
	if fields.title ~= "" then room:set_name(fields.title); end
	if sub.type == "room_private" then room:set_hidden(true); end
	room:save(true);
	return done(bare);
end);

form_command("buy-room-ad", { "product_id", "room_name", "include_nickname", "nickname" }, function (bare, fields)
	local mod_muc = muc();
	local name = fields.room_name:lower();
	if not (mod_muc and name ~= "" and mod_muc.get_room_from_jid(name:find("@", 1, true) and name or name .. "@" .. muc_host)) then
		return fail("item-not-found", "room_missing");
	end
	local sub, err = purchase(bare, fields, set("ad_silver", "ad_gold"), name);
	if not sub then return err; end
	return done(bare);
end);

for _, entry in ipairs({ { "buy-email", set("email_monthly") }, { "buy-anonymous", set("anonymous_chat") } }) do
	form_command(entry[1], { "product_id" }, function (bare, fields)
		local sub, err = purchase(bare, fields, entry[2]);
		if not sub then return err; end
		return done(bare);
	end);
end

form_command("buy-mix-channel", { "product_id", "channel_id", "title", "language", "category" }, function (bare, fields)
	if fields.channel_id == "" or fields.channel_id:find("[^a-z0-9_-]") then return fail("bad-request", "invalid_channel_id"); end
	for _, w in pairs(wallets) do
		for _, s in ipairs(w.subscriptions) do
			if s.type == "mix_channel" and s.payload == fields.channel_id then return fail("conflict", "channel_taken"); end
		end
	end
	local sub, err = purchase(bare, fields, set("mix_channel"), fields.channel_id);
	if not sub then return err; end
	return done(bare);
end);

-- Room tools are sold for a room the caller owns.
for node, types in pairs({
	["buy-room-audit"] = set("room_audit"), ["buy-room-device-ban"] = set("room_device_ban"),
	["buy-room-visitors"] = set("room_visitors"), ["buy-room-poll"] = set("room_poll"),
	["buy-room-tictactoe"] = set("room_tictactoe"), ["buy-room-audio-stage"] = set("room_audio_stage"),
	["buy-room-entertainment"] = set("room_slot_777", "room_ludo_wheel", "room_spin_bottle", "room_trivia_rush",
		"room_draw_guess", "room_vault_hunt"),
}) do
	form_command(node, { "product_id", "room_jid" }, function (bare, fields)
		local mod_muc = muc();
		local room = mod_muc and mod_muc.get_room_from_jid(fields.room_jid:lower());
		if not room then return fail("item-not-found", "room_missing"); end
		if room:get_affiliation(bare) ~= "owner" then return fail("forbidden", "not_room_owner"); end
		local sub, err = purchase(bare, fields, types, room.jid);
		if not sub then return err; end
		return done(bare);
	end);
end

-- Tests only (admins): credit a wallet or an agency, or mark a crypto invoice paid.
form_command("test-credit", { "user", "amount", "target", "invoice_id" }, function (bare, fields)
	local target = user_jid(fields.user);
	if not target then return fail("item-not-found", "unknown_user"); end
	if fields.invoice_id ~= "" then
		for _, v in ipairs(wallet_of(target).invoices) do
			if v.id == fields.invoice_id and v.status == "pending" then
				v.status = "paid";
				credit(target, v.expected_coins, bare, "crypto");
				return done(target);
			end
		end
		return fail("item-not-found", "no_pending_invoice");
	end
	local amount = tonumber(fields.amount);
	if not amount or amount < 1 then return fail("bad-request", "invalid_amount"); end
	if fields.target == "agency" then
		local agency = agencies[target];
		if not agency then
			agency = { code = "AG-" .. jid_split(target):upper(), balance = 0, ledger = {} };
			agencies[target] = agency;
		end
		agency.balance = agency.balance + amount;
		agency.updated = os.time();
	else
		credit(target, amount, bare, "test");
	end
	module:log("info", "Test credit of %d to the %s of %s", amount, fields.target == "agency" and "agency" or "wallet", target);
	return done(target);
end);
