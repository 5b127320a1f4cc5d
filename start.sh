#!/bin/sh
# Starts the server in Jetty (mvn jetty:run-exploded), serving the webapp at http://<clusterNodeLocalAddress>/.
#
# Settings: config/system.properties (another folder: CONFIG_DIR=/path/to/folder ./start.sh).
# Database: the one named by dbConnectionUrl there. When it is absent it is created and loaded with
# sql/bootstrap.sql, connected as the PostgreSQL superuser PGUSER (default postgres).
# Arguments go to Maven, e.g. ./start.sh -Djetty.port=8081 for another port.
set -eu
cd "$(dirname "$0")"

config_dir=$(cd "${CONFIG_DIR:-config}" && pwd)
admin=${PGUSER:-postgres}

# dbConnectionUrl=jdbc:postgresql://host[:port]/database[?options]
url=$(sed -n 's|^dbConnectionUrl=jdbc:postgresql://||p' "$config_dir/system.properties" | tr -d '\r')
host_port=${url%%/*}
database=${url#*/}
database=${database%%\?*}
host=${host_port%%:*}
port=5432
case $host_port in *:*) port=${host_port#*:} ;; esac

exists=$(echo "SELECT 1 FROM pg_database WHERE datname = :'database'" |
    psql -h "$host" -p "$port" -U "$admin" -d postgres -tA -v database="$database")
if [ -z "$exists" ]; then
    echo "Creating database $database on $host:$port from sql/bootstrap.sql"
    createdb -h "$host" -p "$port" -U "$admin" "$database"
    if ! psql -h "$host" -p "$port" -U "$admin" -d "$database" -v ON_ERROR_STOP=1 -q -o /dev/null \
            -f sql/bootstrap.sql; then
        dropdb -h "$host" -p "$port" -U "$admin" "$database"
        exit 1
    fi
fi

exec mvn -B -Dmaven.test.skip=true -Djboss.server.config.dir="$config_dir" "$@" jetty:run-exploded
