#!/usr/bin/env bash
# Stand-in for the ERP's database server: installs Debian's Firebird 3 when missing, configures it
# for the sync program (SYSDBA/masterkey, ServerMode = SuperClassic, localhost only), starts it and
# creates the stand-in database from schema.sql when it doesn't exist.
#   stubs/firebird/start-db.sh [database file]   (default /var/lib/firebird/3.0/data/resulthboss.fdb)
set -euo pipefail
DB="${1:-/var/lib/firebird/3.0/data/resulthboss.fdb}"
CONF=/etc/firebird/3.0/firebird.conf
SCHEMA="$(cd "$(dirname "$0")" && pwd)/schema.sql"

if [ ! -x /usr/sbin/fbguard ]; then
	printf '%s\n' "firebird3.0-server shared/firebird/enabled boolean true" \
		"firebird3.0-server shared/firebird/sysdba_password/first_install password masterkey" | debconf-set-selections
	apt-get update -q >/dev/null
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q firebird3.0-server firebird3.0-utils >/dev/null
fi

if ! grep -q '^ServerMode = SuperClassic' "$CONF"; then
	/etc/init.d/firebird3.0 stop >/dev/null || true
	sed -i '/^ServerMode/d' "$CONF"
	echo 'ServerMode = SuperClassic' >> "$CONF"
fi

if ! pidof fbguard >/dev/null; then
	echo "create or alter user SYSDBA password 'masterkey';" | isql-fb -q -user SYSDBA /var/lib/firebird/3.0/system/security3.fdb
	chown firebird:firebird /var/lib/firebird/3.0/system/security3.fdb
	/etc/init.d/firebird3.0 start >/dev/null
	for _ in $(seq 30); do
		(exec 3<>/dev/tcp/localhost/3050) 2>/dev/null && break
		sleep 1
	done
fi

if [ ! -e "$DB" ]; then
	echo "CREATE DATABASE 'localhost:$DB' USER 'SYSDBA' PASSWORD 'masterkey' PAGE_SIZE 8192 DEFAULT CHARACTER SET ISO8859_1;" | isql-fb -q
	isql-fb -q -b -user SYSDBA -password masterkey -i "$SCHEMA" "localhost:$DB"
	echo "Stand-in database created: localhost:$DB"
fi
