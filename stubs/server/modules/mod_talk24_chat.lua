-- mod_talk24_chat: plain stand-ins for the one-to-one chat jobs, for local tests only.
-- Answers are computed from the request; nothing is canned.
--
-- XEP-0050 on the host JID:
--   talk24-mam/clear      form with field "with": deletes the caller's archived messages
--                         exchanged with that JID from this prosody's MAM store
-- HTTP (https on port 443; the hosts below fall through to http_default_host):
--   GET /api/v1/<key>/gifs/search, /stickers/search, /gifs/trending, /stickers/trending
--                         (api.klipy.com) Klipy-shaped pages: data.data[] items whose file
--                         URLs and titles are made from the query and the page
--   GET /youtube/v3/search (www.googleapis.com) items[] with id.videoId and snippet.title made
--                         from q (maxResults of them)

local json = require "util.json";
local dataforms = require "util.dataforms";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;
local http_util = require "util.http";

module:depends("http");
module:depends("adhoc");
local adhoc_new = module:require "adhoc".new;

local archive = module:open_store("archive", "archive");

local clear_form = dataforms.new {
	title = "Clear archive";
	{ name = "with", type = "jid-single", label = "Conversation partner", required = true };
};
local clear_result = dataforms.new {
	title = "Clear archive";
	{ name = "status", type = "text-single" };
	{ name = "deleted", type = "text-single" };
};

local function clear_handler(_, data, state)
	local step, next_state = module:require "talk24_util".form_step(clear_form, data, state);
	if step then return step, next_state; end
	local fields, errors = clear_form:data(data.form);
	if errors then
		return { status = "error", error = { type = "modify", condition = "bad-request", text = "with is required" } };
	end
	local user = jid_split(jid_bare(data.from));
	local with = jid_bare(tostring(fields.with));
	local deleted, err = archive:delete(user, { with = with });
	if not deleted then
		return { status = "error", error = { type = "cancel", condition = "internal-server-error", text = tostring(err) } };
	end
	module:log("info", "Archive of %s with %s cleared", user, with);
	return { status = "completed", result = { layout = clear_result,
		values = { status = "ok", deleted = tostring(deleted == true and "all" or deleted) } } };
end

module:provides("adhoc", adhoc_new("Clear archive", "talk24-mam/clear", clear_handler, "local_user"));

local function query_of(event)
	return http_util.formdecode(event.request.url.query or "") or {};
end

local function json_reply(event, body)
	event.response.headers.content_type = "application/json";
	return json.encode(body);
end

local function slug(s)
	return (s:lower():gsub("[^a-z0-9]+", "-"):gsub("^%-+", ""):gsub("%-+$", ""));
end

-- Klipy: /api/v1/<app key>/<gifs|stickers>/<search|trending>?q=&page=&per_page=
local function klipy(event, path)
	local kind, mode = (path or ""):match("^[^/]+/(%a+)/(%a+)$");
	if not kind or (kind ~= "gifs" and kind ~= "stickers") then return 404; end
	local q = query_of(event);
	local query = mode == "search" and (q.q or "") or "trending";
	local page = tonumber(q.page) or 1;
	local per_page = math.min(tonumber(q.per_page) or 24, 50);
	local items = {};
	local base = slug(query);
	if base == "" then base = kind; end
	for i = 1, per_page do
		local n = (page - 1) * per_page + i;
		local id = base .. "-" .. n;
		local url = "https://media.klipy.example/" .. kind .. "/" .. id;
		items[#items + 1] = {
			id = id; slug = id; title = query .. " " .. n;
			file = {
				sm = { gif = { url = url .. "-sm.gif" }, webp = { url = url .. "-sm.webp" } };
				md = { gif = { url = url .. "-md.gif" }, webp = { url = url .. "-md.webp" } };
				hd = { gif = { url = url .. "-hd.gif" }, webp = { url = url .. "-hd.webp" } };
			};
		};
	end
	return json_reply(event, { result = true, data = { data = items, current_page = page, per_page = per_page, has_next = page < 3 } });
end

-- YouTube Data API v3: /youtube/v3/search?part=snippet&type=video&q=&maxResults=
local function youtube(event)
	local q = query_of(event);
	local query = q.q or "";
	if query == "" then
		event.response.status_code = 400;
		return json_reply(event, { error = { code = 400, message = "q is required" } });
	end
	local count = math.min(tonumber(q.maxResults) or 5, 25);
	local items = {};
	local base = slug(query);
	for i = 1, count do
		local id = (base .. "-" .. i):sub(1, 11);
		items[#items + 1] = { id = { kind = "youtube#video", videoId = id }, snippet = { title = query .. " video " .. i } };
	end
	return json_reply(event, { kind = "youtube#searchListResponse", items = items });
end

module:provides("http", {
	name = "klipy";
	default_path = "/api/v1";
	route = { ["GET /*"] = klipy };
});
module:provides("http", {
	name = "youtube";
	default_path = "/youtube";
	route = { ["GET /v3/search"] = youtube };
});
