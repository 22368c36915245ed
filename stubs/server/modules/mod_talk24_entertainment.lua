-- mod_talk24_entertainment: a plain stand-in for the product's room entertainment server, for
-- local tests only. Everything is kept in memory per room (lost when prosody stops); it answers
-- with the fields the app's parsers read, computed from what it was sent, and no game rules
-- beyond what those fields need. Modules are paid room features: every room starts with none
-- active; a module is active in a room while a store subscription room_<id> bought for the room
-- lasts (mod_talk24_store), owned by its buyer, or when the admin-only test command below turns
-- it on.
--
-- XEP-0050 on the host JID (each takes room_jid unless said otherwise):
--   talk24-entertainment/modules              the module list ("<id> <title> key=value ...")
--   talk24-entertainment/room-status          one line per module: enabled/live/can_manage/can_play
--   talk24-entertainment/room-scoreboard      scores of one activity_id in the room
--   talk24-entertainment/platform-scoreboard  scores of one activity_id over all rooms
--   talk24-entertainment/test-activate        admin only: activity_id (and active=false) for a room
--   talk24-room-poll/status|active|archive|create|vote
--   talk24-room-game/status|active|start|move|cancel|scoreboard|platform-scoreboard
--   talk24-trivia|vault|draw|spin|slot/start|<play>|cancel|active|scoreboard|platform-scoreboard
--   talk24-ludo/start|join|roll|move|cancel|active|scoreboard|platform-scoreboard   (a plain race: a
--     roll lets the seat in turn move its pawn that far; the first pawn past the finish wins)
--   talk24-room-audio-stage/status|token|config-set|live-set|request-seat|approve-seat|invite-seat|
--     leave-seat|clear-seat   (seat_index, occupant, nickname; seat 0 is the host's)
-- Realtime: after a start/move/cancel/vote it posts "talk24://room-activity/event?..." into the
-- room, and "talk24://room-activity/result?..." when a game ends (from the room's own JID); after
-- an audio stage change it posts "[[TALK24_AUDIO_STAGE_EVENT <action>]]". The stage's token is a
-- JWT (HS256, secret made at load) for the LiveKit stand-in, on the option talk24_livekit_url.

local dataforms = require "util.dataforms";
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_node = require "util.jid".node;
local jid_prep = require "util.jid".prep;
local jwt = require "util.jwt";
local random = require "util.random";

module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;

local muc_host = "conference." .. module.host;

-- The module ids the app's activity descriptors use.
local module_ids = { "poll", "tictactoe", "ludo_wheel", "trivia_rush", "draw_guess", "spin_bottle", "slot_777", "vault_hunt", "audio_stage" };

local activations = {}; -- room -> { [activity_id] = owner }
local polls = {};       -- room -> list of polls, newest last
local games = {};       -- room -> { [game_id] = game }
local scores = {};      -- room -> { [activity_id] = { [jid] = score } }
local counter = 0;

local function now() return os.time(); end
local function next_id(prefix) counter = counter + 1; return prefix .. now() .. "-" .. counter; end
local util = module:require "talk24_util";
local trim = util.trim;
local function room_of(fields) return jid_bare(jid_prep(trim(fields.room_jid)) or ""); end
-- mod_talk24_store's wallets, shared so a module bought for a room is active there.
local wallets = module:shared("talk24_store/wallets");

-- The owner of module [id] in the room, while it is active: its test activation, else the buyer
-- of its store subscription.
local function owner_of(room, id) return (activations[room] or {})[id] or util.subscription(wallets, "room_" .. id, room); end
local function is_active(room, id) return owner_of(room, id) ~= nil; end
local function bool(b) return b and "true" or "false"; end

local fail = util.command_error;

local function post(room, body)
	local host = prosody.hosts[muc_host];
	local muc = host and host.modules.muc;
	local r = muc and muc.get_room_from_jid(room);
	if not r then return; end
	r:broadcast_message(st.message({ type = "groupchat", from = room, id = next_id("ent") })
		:tag("body"):text(body):up());
end

local function event(room, activity, name, game)
	post(room, ("talk24://room-activity/event?activity=%s&event=%s&game=%s"):format(activity, name, game or ""));
end

-- A command in two steps: a form with the input fields, then the result of run(from, fields).
local function command(name, node, inputs, outputs, run, permission)
	local input_layout = { title = name };
	for _, f in ipairs(inputs) do
		input_layout[#input_layout + 1] = { name = f, type = (f == "options") and "text-multi" or "text-single" };
	end
	local input_form = dataforms.new(input_layout);
	local output_layout = { title = name };
	for _, f in ipairs(outputs) do
		local multi = f == "options" or f == "polls" or f == "games" or f == "rounds" or f == "scores" or f == "modules" or f == "activities" or (f == "seats" and name:find("^Audio stage"));
		output_layout[#output_layout + 1] = { name = f, type = multi and "list-multi" or "text-single" };
	end
	local output_form = dataforms.new(output_layout);
	local function handler(_, data, state)
		if #inputs > 0 then
			local step, next_state = util.form_step(input_form, data, state);
			if step then return step, next_state; end
		elseif data.action == "cancel" then return { status = "canceled" }; end
		local fields = {};
		if data.form then fields = input_form:data(data.form) or {}; end
		local values, err = run(jid_bare(data.from), fields);
		if not values then return err; end
		return { status = "completed", result = { layout = output_form, values = values } };
	end
	module:provides("adhoc", adhoc_new(name, node, handler, permission or "local_user"));
end

local function score_of(room, activity, player, nick)
	scores[room] = scores[room] or {};
	scores[room][activity] = scores[room][activity] or {};
	local s = scores[room][activity][player];
	if not s then
		s = { player = player, nickname = nick or jid_node(player) or player, wins = 0, losses = 0, draws = 0, plays = 0, points = 0, last = 0 };
		scores[room][activity][player] = s;
	end
	return s;
end

local function score_lines(list, limit)
	table.sort(list, function (a, b) if a.points ~= b.points then return a.points > b.points; end return a.player < b.player; end);
	local lines = {};
	for i, s in ipairs(list) do
		if i > limit then break; end
		lines[#lines + 1] = s;
	end
	return lines;
end

local function room_scores(room, activity)
	local list = {};
	for _, s in pairs((scores[room] or {})[activity] or {}) do list[#list + 1] = s; end
	return list;
end

local function platform_scores(activity)
	local merged = {};
	for _, per_room in pairs(scores) do
		for player, s in pairs(per_room[activity] or {}) do
			local m = merged[player] or { player = player, nickname = s.nickname, wins = 0, losses = 0, draws = 0, plays = 0, points = 0, last = 0 };
			for _, k in ipairs({ "wins", "losses", "draws", "plays", "points" }) do m[k] = m[k] + s[k]; end
			m.last = math.max(m.last, s.last);
			merged[player] = m;
		end
	end
	local list = {};
	for _, s in pairs(merged) do list[#list + 1] = s; end
	return list;
end

local function attr_score_line(s)
	return ("%s|nickname=%s|wins=%d|plays=%d|losses=%d|points=%d|last_played_at=%d"):format(
		s.player, s.nickname, s.wins, s.plays, s.losses, s.points, s.last);
end

local function game_score_line(s)
	return ("%s|%s|%d|%d|%d|%d|%d"):format(s.player, s.nickname, s.wins, s.draws, s.losses, s.points, s.last);
end

-- Entertainment modules -------------------------------------------------------------------------

command("Entertainment modules", "talk24-entertainment/modules", {}, { "modules" }, function ()
	local lines = {};
	for _, id in ipairs(module_ids) do
		lines[#lines + 1] = ("%s %s store=room_entertainment surfaces=manage,scoreboard livekit=%s wallet=false"):format(
			id, id, bool(id == "audio_stage"));
	end
	return { modules = lines };
end);

command("Room entertainment status", "talk24-entertainment/room-status", { "room_jid" }, { "activities" }, function (from, fields)
	local room = room_of(fields);
	local lines = {};
	for _, id in ipairs(module_ids) do
		local owner = owner_of(room, id);
		local live = false;
		if id == "tictactoe" then
			for _, g in pairs(games[room] or {}) do if g.status == "active" then live = true; end end
		end
		lines[#lines + 1] = ("%s enabled=%s live=%s owner=%s expires_at=0 can_manage=%s can_play=%s"):format(
			id, bool(owner ~= nil), bool(live), owner or "", bool(owner == from), bool(owner ~= nil));
	end
	return { activities = lines };
end);

command("Room activity scores", "talk24-entertainment/room-scoreboard", { "room_jid", "activity_id", "limit" }, { "scores" }, function (_, fields)
	local lines = {};
	for _, s in ipairs(score_lines(room_scores(room_of(fields), trim(fields.activity_id)), tonumber(fields.limit) or 30)) do
		lines[#lines + 1] = attr_score_line(s);
	end
	return { scores = lines };
end);

command("Platform activity scores", "talk24-entertainment/platform-scoreboard", { "activity_id", "limit" }, { "scores" }, function (_, fields)
	local lines = {};
	for _, s in ipairs(score_lines(platform_scores(trim(fields.activity_id)), tonumber(fields.limit) or 50)) do
		lines[#lines + 1] = attr_score_line(s);
	end
	return { scores = lines };
end);

command("Activate a module (tests)", "talk24-entertainment/test-activate", { "room_jid", "activity_id", "active", "owner" }, { "status" }, function (from, fields)
	local room, id = room_of(fields), trim(fields.activity_id);
	if room == "" or id == "" then return nil, fail("bad-request", "room_jid and activity_id are required"); end
	activations[room] = activations[room] or {};
	activations[room][id] = (trim(fields.active) ~= "false") and (trim(fields.owner) ~= "" and trim(fields.owner) or from) or nil;
	return { status = activations[room][id] and "active" or "inactive" };
end, "admin");

-- Room polls ------------------------------------------------------------------------------------

local function open_poll(room)
	local list = polls[room] or {};
	local poll = list[#list];
	if poll and not poll.closed and poll.expires_at > now() then return poll; end
	return nil;
end

local function option_lines(poll, sep)
	local lines = {};
	for i, label in ipairs(poll.options) do
		lines[#lines + 1] = ("%d|%s|%d"):format(i - 1, label, poll.votes[i] or 0);
	end
	return sep and table.concat(lines, sep) or lines;
end

local function total(poll) local n = 0; for _ in pairs(poll.voters) do n = n + 1; end return n; end

command("Room poll status", "talk24-room-poll/status", { "room_jid" }, { "enabled", "can_manage" }, function (from, fields)
	local owner = owner_of(room_of(fields), "poll");
	return { enabled = bool(owner ~= nil), can_manage = bool(owner == from) };
end);

command("Active room poll", "talk24-room-poll/active", { "room_jid" }, { "active", "poll_id", "question", "created_at", "expires_at", "eligible", "can_vote", "voted", "selected_index", "options" }, function (from, fields)
	local poll = open_poll(room_of(fields));
	if not poll then return { active = "false" }; end
	local choice = poll.voters[from];
	return {
		active = "true", poll_id = poll.id, question = poll.question, created_at = tostring(poll.created_at),
		expires_at = tostring(poll.expires_at), eligible = poll.eligible, can_vote = bool(choice == nil),
		voted = bool(choice ~= nil), selected_index = tostring(choice or -1), options = option_lines(poll),
	};
end);

command("Room poll archive", "talk24-room-poll/archive", { "room_jid", "limit" }, { "polls" }, function (_, fields)
	local list, lines = polls[room_of(fields)] or {}, {};
	for i = #list, 1, -1 do
		local poll = list[i];
		if #lines >= (tonumber(fields.limit) or 10) then break; end
		lines[#lines + 1] = ("%s|%s|%d|%d|%d|%s"):format(poll.id, poll.question, poll.created_at, poll.expires_at, total(poll), option_lines(poll, ";"));
	end
	return { polls = lines };
end);

command("Create room poll", "talk24-room-poll/create", { "room_jid", "question", "options", "duration_seconds", "eligible" }, { "poll_id" }, function (from, fields)
	local room = room_of(fields);
	if not is_active(room, "poll") then return nil, fail("forbidden", "not active"); end
	local options = {};
	for line in tostring(fields.options or ""):gmatch("[^\n]+") do
		if trim(line) ~= "" then options[#options + 1] = trim(line); end
	end
	if trim(fields.question) == "" or #options < 2 then return nil, fail("bad-request", "a question and two options are required"); end
	local previous = open_poll(room);
	if previous then previous.closed = true; end
	local poll = {
		id = next_id("poll"), question = trim(fields.question), options = options, votes = {}, voters = {},
		created_at = now(), expires_at = now() + (tonumber(fields.duration_seconds) or 86400),
		eligible = trim(fields.eligible) ~= "" and trim(fields.eligible) or "all", owner = from,
	};
	polls[room] = polls[room] or {};
	table.insert(polls[room], poll);
	event(room, "poll", "created", poll.id);
	return { poll_id = poll.id };
end);

command("Vote in room poll", "talk24-room-poll/vote", { "room_jid", "poll_id", "option_index" }, { "poll_id" }, function (from, fields)
	local room = room_of(fields);
	local poll = open_poll(room);
	if not poll or poll.id ~= trim(fields.poll_id) then return nil, fail("item-not-found", "poll closed"); end
	local index = tonumber(fields.option_index);
	if not index or not poll.options[index + 1] then return nil, fail("bad-request", "no such option"); end
	if poll.voters[from] then return nil, fail("conflict", "already voted"); end
	poll.voters[from] = index;
	poll.votes[index + 1] = (poll.votes[index + 1] or 0) + 1;
	event(room, "poll", "vote", poll.id);
	return { poll_id = poll.id };
end);

-- Tic-tac-toe (talk24-room-game) ----------------------------------------------------------------

local game_fields = { "game_id", "board", "next", "status", "winner", "player_x", "player_o", "nick_x", "nick_o", "started_at", "finished_at" };

local function game_values(g)
	return {
		game_id = g.id, board = g.board, next = g.next, status = g.status, winner = g.winner, player_x = g.player_x,
		player_o = g.player_o, nick_x = g.nick_x, nick_o = g.nick_o, started_at = tostring(g.started_at), finished_at = tostring(g.finished_at),
	};
end

local lines3 = { {1,2,3}, {4,5,6}, {7,8,9}, {1,4,7}, {2,5,8}, {3,6,9}, {1,5,9}, {3,5,7} };
local function winner_of(board)
	for _, l in ipairs(lines3) do
		local a = board:sub(l[1], l[1]);
		if a ~= "." and a == board:sub(l[2], l[2]) and a == board:sub(l[3], l[3]) then return a; end
	end
	if not board:find(".", 1, true) then return "draw"; end
	return nil;
end

local function finish(room, g, winner)
	g.status, g.winner, g.finished_at = "finished", winner, now();
	local px = score_of(room, "tictactoe", g.player_x, g.nick_x);
	local po = score_of(room, "tictactoe", g.player_o, g.nick_o);
	for _, s in ipairs({ px, po }) do s.plays = s.plays + 1; s.last = g.finished_at; end
	if winner == "draw" then
		px.draws, po.draws = px.draws + 1, po.draws + 1;
		px.points, po.points = px.points + 1, po.points + 1;
	else
		local w, l = (winner == "x") and px or po, (winner == "x") and po or px;
		w.wins, w.points, l.losses = w.wins + 1, w.points + 3, l.losses + 1;
	end
	post(room, ("talk24://room-activity/result?activity=tictactoe&event=finished&game=%s&winner=%s"):format(g.id, winner));
end

command("Room game status", "talk24-room-game/status", { "room_jid" }, { "enabled", "can_manage" }, function (from, fields)
	local owner = owner_of(room_of(fields), "tictactoe");
	return { enabled = bool(owner ~= nil), can_manage = bool(owner == from) };
end);

command("Active room games", "talk24-room-game/active", { "room_jid", "limit" }, { "games" }, function (_, fields)
	local lines = {};
	for _, g in pairs(games[room_of(fields)] or {}) do
		if g.status == "active" then
			local v = game_values(g);
			local parts = {};
			for i, f in ipairs(game_fields) do parts[i] = v[f]; end
			lines[#lines + 1] = table.concat(parts, "|");
		end
	end
	return { games = lines };
end);

command("Start room game", "talk24-room-game/start", { "room_jid", "mode", "opponent", "nickname" }, game_fields, function (from, fields)
	local room = room_of(fields);
	if not is_active(room, "tictactoe") then return nil, fail("forbidden", "not active"); end
	local opponent = jid_bare(jid_prep(trim(fields.opponent)) or "") or "";
	local g = {
		id = next_id("ttt"), board = ".........", next = "x", status = "active", winner = "",
		player_x = from, player_o = opponent, nick_x = trim(fields.nickname) ~= "" and trim(fields.nickname) or jid_node(from),
		nick_o = opponent ~= "" and jid_node(opponent) or "", started_at = now(), finished_at = 0,
	};
	games[room] = games[room] or {};
	games[room][g.id] = g;
	event(room, "tictactoe", "started", g.id);
	return game_values(g);
end);

command("Room game move", "talk24-room-game/move", { "room_jid", "game_id", "cell", "nickname" }, game_fields, function (from, fields)
	local room = room_of(fields);
	local g = (games[room] or {})[trim(fields.game_id)];
	if not g or g.status ~= "active" then return nil, fail("item-not-found", "game not active"); end
	if g.player_o == "" and from ~= g.player_x then
		g.player_o = from;
		g.nick_o = trim(fields.nickname) ~= "" and trim(fields.nickname) or jid_node(from);
	end
	local mark = (from == g.player_x) and "x" or (from == g.player_o) and "o" or nil;
	if not mark then return nil, fail("forbidden", "not a player"); end
	if mark ~= g.next then return nil, fail("not-allowed", "not your turn"); end
	local cell = tonumber(fields.cell);
	if not cell or cell < 0 or cell > 8 or g.board:sub(cell + 1, cell + 1) ~= "." then
		return nil, fail("bad-request", "cell taken");
	end
	g.board = g.board:sub(1, cell) .. mark .. g.board:sub(cell + 2);
	g.next = (mark == "x") and "o" or "x";
	local winner = winner_of(g.board);
	if winner then finish(room, g, winner); else event(room, "tictactoe", "move", g.id); end
	return game_values(g);
end);

command("Cancel room game", "talk24-room-game/cancel", { "room_jid", "game_id" }, game_fields, function (_, fields)
	local room = room_of(fields);
	local g = (games[room] or {})[trim(fields.game_id)];
	if not g then return nil, fail("item-not-found", "no such game"); end
	g.status, g.finished_at = "canceled", now();
	event(room, "tictactoe", "canceled", g.id);
	return game_values(g);
end);

command("Room game scores", "talk24-room-game/scoreboard", { "room_jid", "limit" }, { "scores" }, function (_, fields)
	local lines = {};
	for _, s in ipairs(score_lines(room_scores(room_of(fields), "tictactoe"), tonumber(fields.limit) or 30)) do
		lines[#lines + 1] = game_score_line(s);
	end
	return { scores = lines };
end);

command("Platform game scores", "talk24-room-game/platform-scoreboard", { "limit" }, { "scores" }, function (_, fields)
	local lines = {};
	for _, s in ipairs(score_lines(platform_scores("tictactoe"), tonumber(fields.limit) or 50)) do
		lines[#lines + 1] = game_score_line(s);
	end
	return { scores = lines };
end);

-- Round games: trivia, spin the bottle, slot 777, vault hunt, draw & guess ----------------------
-- A round has a title, a question and choices; the server keeps the secret (the sum, the vault's
-- key, the word) and ends the round with the first play that meets it. Spin and slot rounds end
-- on their first spin (the bottle stops at a random occupant; a slot pays on three equal reels).

local rounds = {}; -- room -> { [round_id] = round }
local words = { "house", "tree", "boat", "cloud", "guitar" };
local reels = { "7", "BAR", "BELL", "CHERRY" };

local round_outputs = { "round_id", "owner", "title", "question", "choices", "drawing", "status", "winner", "winner_nick", "started_at", "ends_at", "finished_at" };

local function round_values(r, viewer)
	return {
		round_id = r.id, owner = r.owner, title = r.title, choices = table.concat(r.choices, ","),
		-- The drawer alone sees the word to draw.
		question = (r.kind ~= "draw" or viewer == r.owner) and r.question or "",
		drawing = r.drawing, status = r.status, winner = r.winner, winner_nick = r.winner_nick,
		started_at = tostring(r.started_at), ends_at = tostring(r.ends_at), finished_at = tostring(r.finished_at),
	};
end

local function room_occupants(room)
	local host = prosody.hosts[muc_host];
	local r = host and host.modules.muc.get_room_from_jid(room);
	local list = {};
	if r then for nick, occupant in r:each_occupant() do list[#list + 1] = { jid = occupant.bare_jid, nick = select(3, nick:match("^(.-)@(.-)/(.*)$")) or nick }; end end
	return list;
end

local function end_round(room, r, activity, winner, winner_nick)
	r.status, r.winner, r.winner_nick, r.finished_at = "finished", winner or "", winner_nick or "", now();
	for player, nick in pairs(r.players) do
		local s = score_of(room, activity, player, nick);
		s.plays, s.last = s.plays + 1, r.finished_at;
		if player == winner then s.wins, s.points = s.wins + 1, s.points + 3; end
	end
	post(room, ("talk24://room-activity/result?activity=%s&event=finished&game=%s"):format(activity, r.id));
end

local function round_family(kind, activity, play_node, play)
	local prefix = "talk24-" .. kind .. "/";
	command(kind .. " start", prefix .. "start", { "room_jid", "title" }, round_outputs, function (from, fields)
		local room = room_of(fields);
		if not is_active(room, activity) then return nil, fail("forbidden", "not active"); end
		counter = counter + 1;
		local r = {
			id = next_id(kind), kind = kind, owner = from, title = trim(fields.title), question = "", choices = {},
			drawing = "", status = "active", winner = "", winner_nick = "", started_at = now(), ends_at = now() + 300,
			finished_at = 0, players = {},
		};
		if kind == "trivia" then
			local a, b = counter % 9 + 1, (counter * 7) % 9 + 1;
			r.question, r.secret = ("%d + %d = ?"):format(a, b), tostring(a + b);
			r.choices = { tostring(a + b - 1), tostring(a + b), tostring(a + b + 1), tostring(a + b + 2) };
		elseif kind == "vault" then
			r.choices = { "1", "2", "3", "4" };
			r.secret = r.choices[math.random(#r.choices)];
			r.question = "Which key opens the vault?";
		elseif kind == "draw" then
			r.secret = words[math.random(#words)];
			r.question = r.secret;
		elseif kind == "slot" then
			r.choices = reels;
		end
		rounds[room] = rounds[room] or {};
		rounds[room][r.id] = r;
		event(room, activity, "started", r.id);
		return round_values(r, from);
	end);
	local inputs = { "room_jid", "round_id", "nickname" };
	if kind ~= "spin" and kind ~= "slot" then table.insert(inputs, 3, "answer"); end
	command(kind .. " " .. play_node, prefix .. play_node, inputs, round_outputs, function (from, fields)
		local room = room_of(fields);
		local r = (rounds[room] or {})[trim(fields.round_id)];
		if not r or r.status ~= "active" then return nil, fail("item-not-found", "round not active"); end
		local nick = trim(fields.nickname) ~= "" and trim(fields.nickname) or jid_node(from);
		r.players[from] = nick;
		play(room, r, from, nick, trim(fields.answer));
		if r.status == "active" then event(room, activity, play_node, r.id); end
		return round_values(r, from);
	end);
	command(kind .. " cancel", prefix .. "cancel", { "room_jid", "round_id" }, round_outputs, function (from, fields)
		local room = room_of(fields);
		local r = (rounds[room] or {})[trim(fields.round_id)];
		if not r then return nil, fail("item-not-found", "no such round"); end
		r.status, r.finished_at = "canceled", now();
		event(room, activity, "canceled", r.id);
		return round_values(r, from);
	end);
	command(kind .. " active", prefix .. "active", { "room_jid", "limit" }, { "rounds" }, function (from, fields)
		local lines = {};
		for _, r in pairs(rounds[room_of(fields)] or {}) do
			if r.kind == kind and r.status == "active" then
				local v, parts = round_values(r, from), { r.id };
				for _, f in ipairs(round_outputs) do
					if f ~= "round_id" then parts[#parts + 1] = f .. "=" .. v[f]; end
				end
				lines[#lines + 1] = table.concat(parts, "|");
			end
		end
		return { rounds = lines };
	end);
	command(kind .. " scores", prefix .. "scoreboard", { "room_jid", "limit" }, { "scores" }, function (_, fields)
		local lines = {};
		for _, s in ipairs(score_lines(room_scores(room_of(fields), activity), tonumber(fields.limit) or 30)) do
			lines[#lines + 1] = attr_score_line(s);
		end
		return { scores = lines };
	end);
	command(kind .. " platform scores", prefix .. "platform-scoreboard", { "limit" }, { "scores" }, function (_, fields)
		local lines = {};
		for _, s in ipairs(score_lines(platform_scores(activity), tonumber(fields.limit) or 50)) do
			lines[#lines + 1] = attr_score_line(s);
		end
		return { scores = lines };
	end);
end

local function answer_rule(activity)
	return function (room, r, from, nick, answer)
		if answer:lower() == r.secret:lower() then end_round(room, r, activity, from, nick); end
	end
end

round_family("trivia", "trivia_rush", "answer", answer_rule("trivia_rush"));
round_family("vault", "vault_hunt", "unlock", answer_rule("vault_hunt"));
round_family("draw", "draw_guess", "guess", function (room, r, from, nick, answer)
	if from ~= r.owner then answer_rule("draw_guess")(room, r, from, nick, answer); end
end);
round_family("spin", "spin_bottle", "spin", function (room, r)
	local occupants = room_occupants(room);
	local pick = occupants[math.random(math.max(#occupants, 1))] or {};
	end_round(room, r, "spin_bottle", pick.jid, pick.nick);
end);
round_family("slot", "slot_777", "spin", function (room, r, from, nick)
	local spun = {};
	for i = 1, 3 do spun[i] = reels[math.random(#reels)]; end
	r.choices = spun;
	local jackpot = spun[1] == spun[2] and spun[2] == spun[3];
	-- The result's question names the reels and the points, as the slot screen reads them.
	r.question = ("%s = %d points"):format(table.concat(spun, "|"), jackpot and 3 or 0);
	end_round(room, r, "slot_777", jackpot and from or nil, jackpot and nick or nil);
end);

-- The drawer's strokes, as the app encodes them, for everyone's canvas.
command("draw strokes", "talk24-draw/strokes", { "room_jid", "round_id", "drawing", "nickname" }, round_outputs, function (from, fields)
	local room = room_of(fields);
	local r = (rounds[room] or {})[trim(fields.round_id)];
	if not r or r.status ~= "active" then return nil, fail("item-not-found", "round not active"); end
	if from ~= r.owner then return nil, fail("forbidden", "only the drawer draws"); end
	r.drawing = tostring(fields.drawing or "");
	event(room, "draw_guess", "strokes", r.id);
	return round_values(r, from);
end);

-- Room audio stage (talk24-room-audio-stage) ----------------------------------------------------
-- Seat 0 is the module owner's host seat (a speaker while live); guest seats 1..guest_seats are
-- "empty", "requested" (by an occupant) or "speaker" (approved or invited).

local stages = {}; -- room -> { title, phrase, guest_seats, live, live_started_at, seats = { [i] = seat } }
local livekit_url = module:get_option_string("talk24_livekit_url", "wss://livekit." .. module.host);
local stage_secret = random.bytes(32);

local function stage_of(room)
	local s = stages[room];
	if not s then s = { title = "", phrase = "", guest_seats = 3, live = false, live_started_at = 0, seats = {} }; stages[room] = s; end
	return s;
end

local function seat_of(s, i) s.seats[i] = s.seats[i] or { status = "empty", occupant = "", nickname = "", requested_at = 0, approved_at = 0 }; return s.seats[i]; end

local function stage_values(room, from)
	local owner, s = owner_of(room, "audio_stage"), stage_of(room);
	if not owner then return { enabled = "false" }; end
	local lines = { ("0|%s|%s|%s|host|0|%d"):format(s.live and "speaker" or "empty", owner, jid_node(owner) or owner, s.live_started_at) };
	for i = 1, s.guest_seats do
		local seat = seat_of(s, i);
		lines[#lines + 1] = ("%d|%s|%s|%s|%s|%d|%d"):format(i, seat.status, seat.occupant, seat.nickname,
			seat.status == "speaker" and "speaker" or "", seat.requested_at, seat.approved_at);
	end
	return {
		enabled = "true", owner = owner, title = s.title, phrase = s.phrase, guest_seats = tostring(s.guest_seats),
		live = bool(s.live), live_started_at = tostring(s.live_started_at), expires_at = "0",
		can_manage = bool(owner == from), livekit_configured = "true", seats = lines,
	};
end

local stage_outputs = { "enabled", "owner", "title", "phrase", "guest_seats", "live", "live_started_at", "expires_at", "can_manage", "livekit_configured", "seats" };

-- An action on the stage: checks the module (and the owner, for manage), runs act(stage, seat,
-- from, fields) which returns an error text or nil, then posts the stage event.
local function stage_action(name, inputs, manage, act)
	command("Audio stage " .. name, "talk24-room-audio-stage/" .. name, inputs, stage_outputs, function (from, fields)
		local room = room_of(fields);
		local owner = owner_of(room, "audio_stage");
		if not owner then return nil, fail("forbidden", "not active"); end
		if manage and owner ~= from then return nil, fail("forbidden", "not the stage owner"); end
		local s = stage_of(room);
		local index = tonumber(fields.seat_index);
		local seat = index and index >= 1 and index <= s.guest_seats and seat_of(s, index) or nil;
		local err = act(s, seat, from, fields);
		if err then return nil, fail("not-allowed", err); end
		post(room, "[[TALK24_AUDIO_STAGE_EVENT " .. name .. "]]");
		return stage_values(room, from);
	end);
end

local function holds_seat(s, who)
	for i = 1, s.guest_seats do if seat_of(s, i).status ~= "empty" and s.seats[i].occupant == who then return true; end end
	return false;
end

local function clear(seat) seat.status, seat.occupant, seat.nickname, seat.requested_at, seat.approved_at = "empty", "", "", 0, 0; end

command("Audio stage status", "talk24-room-audio-stage/status", { "room_jid" }, stage_outputs, function (from, fields)
	return stage_values(room_of(fields), from);
end);

command("Audio stage token", "talk24-room-audio-stage/token", { "room_jid" }, { "livekit_url", "room", "token", "can_publish", "role", "seat_index" }, function (from, fields)
	local room = room_of(fields);
	local owner, s = owner_of(room, "audio_stage"), stage_of(room);
	if not owner or not s.live then return nil, fail("not-allowed", "the stage is not live"); end
	local role, index = "listener", -1;
	if from == owner then role, index = "host", 0; end
	for i = 1, s.guest_seats do
		if seat_of(s, i).status == "speaker" and s.seats[i].occupant == from then role, index = "speaker", i; end
	end
	local lk_room = "stage-" .. room;
	local token = jwt.sign(stage_secret, { iss = "talk24-audio-stage", sub = from, iat = now(), exp = now() + 3600,
		video = { room = lk_room, roomJoin = true, canPublish = role ~= "listener" } });
	return { livekit_url = livekit_url, room = lk_room, token = token, can_publish = bool(role ~= "listener"), role = role, seat_index = tostring(index) };
end);

stage_action("config-set", { "room_jid", "title", "phrase", "guest_seats" }, true, function (s, _, _, fields)
	local seats = tonumber(fields.guest_seats);
	if not seats or seats < 1 or seats > 10 then return "guest_seats out of range"; end
	s.title, s.phrase, s.guest_seats = trim(fields.title), trim(fields.phrase), math.floor(seats);
end);

stage_action("live-set", { "room_jid", "live" }, true, function (s, _, _, fields)
	s.live = trim(fields.live) == "true";
	s.live_started_at = s.live and now() or 0;
	if not s.live then for i = 1, s.guest_seats do clear(seat_of(s, i)); end end
end);

stage_action("request-seat", { "room_jid", "seat_index" }, false, function (s, seat, from)
	if not s.live then return "the stage is not live"; end
	if not seat or seat.status ~= "empty" then return "seat not free"; end
	if holds_seat(s, from) then return "already on a seat"; end
	seat.status, seat.occupant, seat.nickname, seat.requested_at = "requested", from, jid_node(from) or from, now();
end);

stage_action("approve-seat", { "room_jid", "seat_index", "occupant" }, true, function (_, seat, _, fields)
	if not seat or seat.status ~= "requested" or seat.occupant ~= jid_bare(trim(fields.occupant)) then return "no such request"; end
	seat.status, seat.approved_at = "speaker", now();
end);

stage_action("invite-seat", { "room_jid", "seat_index", "occupant", "nickname" }, true, function (s, seat, _, fields)
	local who = jid_bare(jid_prep(trim(fields.occupant)) or "");
	if not s.live or not seat or seat.status ~= "empty" or not who or holds_seat(s, who) then return "seat not free"; end
	seat.status, seat.occupant, seat.approved_at = "speaker", who, now();
	seat.nickname = trim(fields.nickname) ~= "" and trim(fields.nickname) or jid_node(who);
end);

stage_action("leave-seat", { "room_jid", "seat_index" }, false, function (_, seat, from)
	if not seat or seat.occupant ~= from then return "not your seat"; end
	clear(seat);
end);

stage_action("clear-seat", { "room_jid", "seat_index" }, true, function (_, seat)
	if not seat then return "no such seat"; end
	clear(seat);
end);

-- Ludo wheel (talk24-ludo) ---------------------------------------------------------------------

local ludo_finish = 12;
local ludo_fields = { "game_id", "title", "status", "current_seat", "last_roll", "action_roll", "action_type", "winner", "six_streak", "seats", "started_at", "finished_at" };

local function ludo_values(g)
	local seats = {};
	for i = 1, 4 do
		local p = g.seats[i];
		if p then seats[#seats + 1] = ("%d:%s:%s:%d:%d:%d,-1,-1,-1"):format(i, p.player, p.nick, p.position, p.position, p.position); end
	end
	return {
		game_id = g.id, title = g.title, status = g.status, current_seat = tostring(g.current), last_roll = tostring(g.last_roll),
		action_roll = tostring(g.action_roll), action_type = g.action_type, winner = tostring(g.winner), six_streak = "0",
		seats = table.concat(seats, ";"), started_at = tostring(g.started_at), finished_at = tostring(g.finished_at),
	};
end

local function ludo_game(room, fields)
	local g = (games[room] or {})[trim(fields.game_id)];
	if not g or g.kind ~= "ludo" or g.status ~= "active" then return nil, fail("item-not-found", "game not active"); end
	return g;
end

local function ludo_command(name, inputs, run)
	command("ludo " .. name, "talk24-ludo/" .. name, inputs, name == "active" and { "games" } or ludo_fields, run);
end

ludo_command("start", { "room_jid", "title" }, function (from, fields)
	local room = room_of(fields);
	if not is_active(room, "ludo_wheel") then return nil, fail("forbidden", "not active"); end
	local g = { id = next_id("ludo"), kind = "ludo", title = trim(fields.title), status = "active", current = 1, last_roll = 0,
		action_roll = 0, action_type = "", winner = 0, started_at = now(), finished_at = 0,
		seats = { { player = from, nick = jid_node(from), position = 0 } } };
	games[room] = games[room] or {};
	games[room][g.id] = g;
	event(room, "ludo_wheel", "started", g.id);
	return ludo_values(g);
end);

ludo_command("join", { "room_jid", "game_id", "seat", "nickname" }, function (from, fields)
	local room = room_of(fields);
	local g, err = ludo_game(room, fields);
	if not g then return nil, err; end
	local seat = tonumber(fields.seat);
	if not seat or seat < 1 or seat > 4 or g.seats[seat] then return nil, fail("conflict", "seat taken"); end
	for _, p in pairs(g.seats) do if p.player == from then return nil, fail("conflict", "already seated"); end end
	g.seats[seat] = { player = from, nick = trim(fields.nickname) ~= "" and trim(fields.nickname) or jid_node(from), position = 0 };
	event(room, "ludo_wheel", "joined", g.id);
	return ludo_values(g);
end);

local function ludo_turn(room, fields, from, want)
	local g, err = ludo_game(room, fields);
	if not g then return nil, err; end
	if (g.seats[g.current] or {}).player ~= from then return nil, fail("not-allowed", "not your turn"); end
	if g.action_type ~= want then return nil, fail("not-allowed", want == "" and "move first" or "roll first"); end
	return g;
end

ludo_command("roll", { "room_jid", "game_id" }, function (from, fields)
	local room = room_of(fields);
	local g, err = ludo_turn(room, fields, from, "");
	if not g then return nil, err; end
	g.last_roll = math.random(6);
	g.action_roll, g.action_type = g.last_roll, "move";
	event(room, "ludo_wheel", "roll", g.id);
	return ludo_values(g);
end);

ludo_command("move", { "room_jid", "game_id", "pawn" }, function (from, fields)
	local room = room_of(fields);
	local g, err = ludo_turn(room, fields, from, "move");
	if not g then return nil, err; end
	local p = g.seats[g.current];
	p.position = p.position + g.action_roll;
	g.action_roll, g.action_type = 0, "";
	if p.position >= ludo_finish then
		g.status, g.winner, g.finished_at = "finished", g.current, now();
		for i, q in pairs(g.seats) do
			local sc = score_of(room, "ludo_wheel", q.player, q.nick);
			sc.plays, sc.last = sc.plays + 1, g.finished_at;
			if i == g.winner then sc.wins, sc.points = sc.wins + 1, sc.points + 3; end
		end
		post(room, ("talk24://room-activity/result?activity=ludo_wheel&event=finished&game=%s"):format(g.id));
	else
		repeat g.current = g.current % 4 + 1; until g.seats[g.current];
		event(room, "ludo_wheel", "move", g.id);
	end
	return ludo_values(g);
end);

ludo_command("cancel", { "room_jid", "game_id" }, function (_, fields)
	local room = room_of(fields);
	local g, err = ludo_game(room, fields);
	if not g then return nil, err; end
	g.status, g.finished_at = "canceled", now();
	event(room, "ludo_wheel", "canceled", g.id);
	return ludo_values(g);
end);

ludo_command("active", { "room_jid", "limit" }, function (_, fields)
	local lines = {};
	for _, g in pairs(games[room_of(fields)] or {}) do
		if g.kind == "ludo" and g.status == "active" then
			local v, parts = ludo_values(g), { g.id };
			for _, f in ipairs(ludo_fields) do if f ~= "game_id" then parts[#parts + 1] = f .. "=" .. v[f]; end end
			lines[#lines + 1] = table.concat(parts, "|");
		end
	end
	return { games = lines };
end);

command("ludo scores", "talk24-ludo/scoreboard", { "room_jid", "limit" }, { "scores" }, function (_, fields)
	local lines = {};
	for _, s in ipairs(score_lines(room_scores(room_of(fields), "ludo_wheel"), tonumber(fields.limit) or 30)) do lines[#lines + 1] = attr_score_line(s); end
	return { scores = lines };
end);

command("ludo platform scores", "talk24-ludo/platform-scoreboard", { "limit" }, { "scores" }, function (_, fields)
	local lines = {};
	for _, s in ipairs(score_lines(platform_scores("ludo_wheel"), tonumber(fields.limit) or 50)) do lines[#lines + 1] = attr_score_line(s); end
	return { scores = lines };
end);
