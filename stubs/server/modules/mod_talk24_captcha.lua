-- mod_talk24_captcha: a plain stand-in for the CAPTCHA (XEP-0158) that the product's server puts in
-- front of protected rooms, for local tests only. Prosody issues no CAPTCHA itself.
--
-- Loaded on the MUC component: a join of a protected room by a user who has not solved a challenge
-- there is held, and the room sends the user a challenge message (a form with the "ocr" field and
-- the image as bits of binary, XEP-0231: five digits drawn into a BMP). The answer is an IQ set to
-- the room with <captcha xmlns='urn:xmpp:captcha'> holding the submitted form: the right digits let
-- the held join through, anything else is refused and the join fails with not-authorized.
-- Loaded on the VirtualHost: the ad-hoc command talk24-test/captcha-room (used by tests alone)
-- marks the room in its "room" field protected and answers the digits of its latest open challenge
-- in "answer". State is in memory, shared by both hosts.

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local base64 = require "util.encodings".base64.encode;
local new_id = require "util.id".short;
local dataforms = require "util.dataforms";

local state = module:shared("/*/talk24_captcha/state");
state.protected = state.protected or {}; -- room JID -> true
state.passed = state.passed or {}; -- room JID .. " " .. user bare JID -> true
state.pending = state.pending or {}; -- challenge id -> { room, user, answer, origin, stanza }
state.latest = state.latest or {}; -- room JID -> challenge id

-- 3x5 pixel digits, one string of 15 "0"/"1" per digit, row by row from the top.
local glyphs = {
	["0"] = "111101101101111", ["1"] = "010110010010111", ["2"] = "111001111100111",
	["3"] = "111001111001111", ["4"] = "101101111001001", ["5"] = "111100111001111",
	["6"] = "111100111101111", ["7"] = "111001001001001", ["8"] = "111101111101111",
	["9"] = "111101111001111",
};

local function le(n, bytes)
	local out = {};
	for i = 1, bytes do
		out[i] = string.char(n % 256);
		n = n // 256;
	end
	return table.concat(out);
end

-- A 24-bit BMP of the digits, dark on light, each glyph pixel drawn as a scale x scale square.
local function digits_bmp(text)
	local scale, margin = 6, 2;
	local cols = #text * 4 + margin * 2 - 1;
	local rows = 5 + margin * 2;
	local width, height = cols * scale, rows * scale;
	local row_size = (width * 3 + 3) // 4 * 4;
	local lines = {};
	for y = height - 1, 0, -1 do -- BMP rows run bottom up
		local gy = y // scale - margin;
		local line = {};
		for x = 0, width - 1 do
			local gx = x // scale - margin;
			local on = false;
			if gy >= 0 and gy < 5 and gx >= 0 and gx % 4 < 3 then
				local glyph = glyphs[text:sub(gx // 4 + 1, gx // 4 + 1)];
				on = glyph ~= nil and glyph:sub(gy * 3 + gx % 4 + 1, gy * 3 + gx % 4 + 1) == "1";
			end
			line[#line + 1] = on and "\32\32\32" or "\240\240\240";
		end
		lines[#lines + 1] = table.concat(line) .. string.rep("\0", row_size - width * 3);
	end
	local pixels = table.concat(lines);
	return "BM" .. le(54 + #pixels, 4) .. le(0, 4) .. le(54, 4)
		.. le(40, 4) .. le(width, 4) .. le(height, 4) .. le(1, 2) .. le(24, 2) .. le(0, 4)
		.. le(#pixels, 4) .. le(2835, 4) .. le(2835, 4) .. le(0, 4) .. le(0, 4) .. pixels;
end

local function send_challenge(room, origin, stanza)
	local user = jid_bare(stanza.attr.from);
	local id = new_id();
	local answer = tostring(math.random(10000, 99999));
	state.pending[id] = { room = room.jid, user = user, answer = answer, origin = origin, stanza = stanza };
	state.latest[room.jid] = id;
	local cid = "sha1+" .. id .. "@bob.xmpp.org";
	local message = st.message({ from = room.jid, to = stanza.attr.from, id = id, type = "normal" })
		:text_tag("body", "Solve the CAPTCHA to join " .. room.jid)
		:tag("captcha", { xmlns = "urn:xmpp:captcha" })
		:tag("x", { xmlns = "jabber:x:data", type = "form" })
		:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", "urn:xmpp:captcha"):up()
		:tag("field", { var = "from", type = "hidden" }):text_tag("value", room.jid):up()
		:tag("field", { var = "challenge", type = "hidden" }):text_tag("value", id):up()
		:tag("field", { var = "sid", type = "hidden" }):text_tag("value", id):up()
		:tag("field", { var = "ocr", label = "Enter the digits you see" })
		:tag("media", { xmlns = "urn:xmpp:media-element" })
		:tag("uri", { type = "image/bmp" }):text("cid:" .. cid):up():up():up()
		:up():up()
		:tag("data", { xmlns = "urn:xmpp:bob", cid = cid, type = "image/bmp" }):text(base64(digits_bmp(answer))):up();
	origin.send(message);
end

local function form_value(form, name)
	for field in form:childtags("field") do
		if field.attr.var == name then return field:get_child_text("value"); end
	end
end

if module:get_host_type() == "component" then
	local muc = module:depends("muc");

	module:hook("muc-occupant-pre-join", function(event)
		local room, stanza = event.room, event.stanza;
		if not state.protected[room.jid] then return; end
		if state.passed[room.jid .. " " .. jid_bare(stanza.attr.from)] then return; end
		send_challenge(room, event.origin, stanza);
		return true; -- held until the answer comes
	end, 100);

	module:hook("iq/bare", function(event)
		local origin, stanza = event.origin, event.stanza;
		local captcha = stanza.attr.type == "set" and stanza:get_child("captcha", "urn:xmpp:captcha");
		if not captcha then return; end
		local form = captcha:get_child("x", "jabber:x:data");
		local id = form and form_value(form, "challenge");
		local pending = id and state.pending[id];
		if not pending or pending.user ~= jid_bare(stanza.attr.from) or pending.room ~= stanza.attr.to then
			origin.send(st.error_reply(stanza, "modify", "item-not-found"));
			return true;
		end
		state.pending[id] = nil;
		if state.latest[pending.room] == id then state.latest[pending.room] = nil; end
		local room = muc.get_room_from_jid(pending.room);
		if form_value(form, "ocr") ~= pending.answer or not room then
			origin.send(st.error_reply(stanza, "modify", "not-acceptable"));
			pending.origin.send(st.error_reply(pending.stanza, "auth", "not-authorized", nil, pending.room));
			return true;
		end
		state.passed[pending.room .. " " .. pending.user] = true;
		origin.send(st.reply(stanza));
		room:handle_presence_to_occupant(pending.origin, pending.stanza);
		return true;
	end, 100);
else
	module:depends("adhoc");
	local adhoc_new = module:require "adhoc".new;
	local form = dataforms.new {
		title = "Protect a room with a CAPTCHA";
		{ name = "FORM_TYPE", type = "hidden", value = "talk24-test/captcha-room" };
		{ name = "room", type = "text-single", required = true };
	};
	module:provides("adhoc", adhoc_new("Protect a room with a CAPTCHA", "talk24-test/captcha-room", function(_, data)
		if data.action == "cancel" then return { status = "canceled" }; end
		if not data.form then return { status = "executing", form = form }, "executing"; end
		local fields = form:data(data.form);
		local room = jid_bare(fields.room or "");
		state.protected[room] = true;
		local id = state.latest[room];
		return { status = "completed", result = {
			layout = dataforms.new {
				{ name = "room", type = "text-single" };
				{ name = "protected", type = "boolean" };
				{ name = "answer", type = "text-single" };
			};
			values = { room = room, protected = true, answer = id and state.pending[id].answer or "" };
		} };
	end, "local_user"));
end
