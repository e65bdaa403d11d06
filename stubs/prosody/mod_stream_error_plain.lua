-- Part of the stand-in XMPP server (see prosody.cfg.lua). Smack 3.2.1 names a stream error after
-- the last element inside <stream:error>, so Prosody's <text/> after the condition would turn
-- "conflict" (session replaced by a login elsewhere) or "system-shutdown" into "text". Send the
-- condition alone, the form the app's PersistentConnectionListener reads.
module:hook("pre-session-close", function (event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition then
		event.reason = { condition = reason.condition };
	end
end);
