#!/usr/bin/env bash
# Stand-in for the rental service's XMPP server: brings up Prosody with prosody.cfg.lua (next to this
# script) on 127.0.0.1:5222, domain xmpp.lodging.example.
#   start.sh        create /tmp/prosody-data (owned by prosody's user), register the accounts, start
#                   Prosody unless something already listens on 5222, wait until the port answers
#   start.sh stop   stop the Prosody started from this config
# Accounts: every user of stubs/data.json as <userid>@xmpp.lodging.example with his login password
# (the app logs in with the saved userid and the password typed at login), and the service's bot
# web_app@xmpp.lodging.example with the password below (the stand-in's web_app logs in with it).
set -euo pipefail

DIR="$(cd "$(dirname "$0")" && pwd)"
CFG="$DIR/prosody.cfg.lua"
DATA=/tmp/prosody-data
DOMAIN=xmpp.lodging.example
WEB_APP_PASSWORD=webapp-stand-in
USERS_JSON="$DIR/../data.json"

listening() {
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

if [ "${1:-}" = "stop" ]; then
	if [ -f "$DATA/prosody.pid" ]; then
		prosodyctl --config "$CFG" stop >/dev/null 2>&1 || kill "$(cat "$DATA/prosody.pid")" 2>/dev/null || true
	fi
	exit 0
fi

# Prosody drops to its own user: its data folder must be writable by it.
mkdir -p "$DATA/plugins"
cp "$DIR/mod_stream_error_plain.lua" "$DATA/plugins/"
if id prosody >/dev/null 2>&1; then
	chown -R prosody:prosody "$DATA"
fi

register() {
	prosodyctl --config "$CFG" register "$1" "$DOMAIN" "$2" >/dev/null
}

register web_app "$WEB_APP_PASSWORD"
if [ -f "$USERS_JSON" ]; then
	python3 -c 'import json, sys
for u in json.load(open(sys.argv[1], encoding="utf-8"))["users"]:
	print(u["userid"], u["password"])' "$USERS_JSON" |
	while read -r userid password; do
		register "$userid" "$password"
	done
else
	echo "start.sh: $USERS_JSON not found, only web_app registered" >&2
fi

if ! listening; then
	prosodyctl --config "$CFG" start >/dev/null
	for _ in $(seq 1 50); do
		listening && break
		sleep 0.2
	done
	if ! listening; then
		echo "start.sh: Prosody did not come up on 127.0.0.1:5222, see $DATA/prosody.log" >&2
		exit 1
	fi
fi
