#!/usr/bin/env bash
# Gives MariaDB's root the password that TopicMapperDAOImpl connects with, keeping the socket login
# (and root@127.0.0.1's empty password), then loads the schema. Can run again.
set -e
cd "$(dirname "$0")"
mysql -uroot <<'SQL'
ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('<DB_PASSWORD>');
ALTER USER IF EXISTS root@'127.0.0.1' IDENTIFIED VIA mysql_native_password USING PASSWORD('') OR mysql_native_password USING PASSWORD('<DB_PASSWORD>');
SQL
mysql -uroot < src/main/resources/schema.sql
