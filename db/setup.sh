#!/usr/bin/env bash
# Starts MariaDB when it is down, creates the database nethosting and its user, and loads db/schema.sql.
set -e
cd "$(dirname "$0")"
if ! mariadb-admin ping >/dev/null 2>&1; then
  command -v mariadbd >/dev/null || { apt-get update && apt-get install -y mariadb-server; }
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd --user=mysql >/dev/null 2>&1 &)
  for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -u root <<'SQL'
create database if not exists nethosting character set utf8mb4;
create user if not exists 'hosting'@'localhost' identified by 'hosting';
create user if not exists 'hosting'@'127.0.0.1' identified by 'hosting';
grant all on nethosting.* to 'hosting'@'localhost';
grant all on nethosting.* to 'hosting'@'127.0.0.1';
SQL
mariadb -u root nethosting < schema.sql
